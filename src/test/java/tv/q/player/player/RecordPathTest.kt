/*
 * Checks the list of drives that RecordPath offers for recordings. The internal app folder comes
 * first as drive C. A custom path that is a plain file comes last, lettered by its position and
 * marked not writable. labelFor maps a stored path back to its drive's label, and null means
 * internal storage.
 */
package tv.q.player.player

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordPathTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun drivesAreLetteredAndAnUnwritableFolderIsMarked() {
        // A regular file at the custom path makes that entry unwritable.
        val notADir = File(app.cacheDir, "plain-file").apply { writeText("x") }
        val drives = RecordPath.drives(app, notADir.absolutePath)

        assertEquals(RecordPath.internalDir(app).absolutePath, drives.first().path)
        assertEquals("C:  Internal", drives.first().label)
        assertTrue(drives.first().writable)
        assertTrue(drives.first().storageDescription.startsWith("App-private recordings folder"))
        val custom = drives.last()
        assertEquals(RecordDriveKind.Custom, custom.kind)
        // Letters count up from C by index, so with three drives the last one is E.
        assertEquals("${'C' + drives.lastIndex}:  Folder", custom.label)
        assertFalse(custom.writable)
        assertEquals(custom.label, RecordPath.labelFor(notADir.absolutePath, drives))
        // No stored path means the internal folder, which is labelled by name rather than by drive
        // letter.
        assertEquals("Internal storage", RecordPath.labelFor(null, drives))
    }
}

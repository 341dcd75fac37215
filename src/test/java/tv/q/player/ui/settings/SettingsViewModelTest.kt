/*
 * Checks two account rules of SettingsViewModel against a QStubServer started on a free port,
 * using an in-memory Room database and a real SettingsStore. Each call under test returns a Job
 * launched in viewModelScope. settle drives the main looper until that Job completes, because work
 * in that scope only advances when the looper is idled on the test thread.
 */
package tv.q.player.ui.settings

import QStubServer
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.q.player.account.PremiumAccess
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** The account rules behind the settings screen, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsViewModelTest {
    /**
     * Port 0 lets the system choose a free port, and pointAppAt directs the app's requests to it.
     * The data folder is resolved against the working directory.
     */
    private val server = QStubServer.start(0, File("../stubs/server/data")).also { QStubServer.pointAppAt(it) }
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries is needed because the view model's work runs on the main looper,
     * which is the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
    private val store = SettingsStore(ctx)
    private val vm = SettingsViewModel(QRepository(db, OkHttpClient(), Json { ignoreUnknownKeys = true }, store), store)

    @After
    fun stop() {
        server.stop(0)
        db.close()
    }

    /** viewModelScope runs on the main looper, which is this test's thread. */
    private fun Job.settle() {
        // Gives up after 20 seconds so the assert fails instead of hanging. The 5 ms sleep gives
        // worker threads time between idles.
        val end = System.currentTimeMillis() + 20_000
        while (!isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(isCompleted)
    }

    @Test
    fun restoreStaysBehindPremiumAndTheLinkCheckRewritesTheFlag() {
        vm.restoreCloud(ctx.filesDir).settle()
        // Without premium, restore only sets this status and leaves nothing pending.
        assertEquals("Restoring favourites is part of Premium", vm.status.value)
        assertNull(vm.pendingRestore.value)

        // A box that was linked once: the account stand-in no longer knows its token.
        File(ctx.filesDir, "qplayer-device.token").writeText("old-token")
        PremiumAccess.remember(ctx.filesDir, true)
        vm.refreshLink(ctx.filesDir).settle()
        // After the check, the premium flag, linkSaved and the token file are all cleared.
        assertFalse(PremiumAccess.unlocked(ctx.filesDir))
        assertFalse(vm.linkSaved.value)
        assertFalse(File(ctx.filesDir, "qplayer-device.token").exists())
    }
}

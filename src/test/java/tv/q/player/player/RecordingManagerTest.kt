/*
 * Runs a whole recording through RecordingManager and RecordService against QStubServer, an
 * in-memory Room database and Robolectric shadows. The test stores a playlist and a channel,
 * starts a recording and drives RecordService by hand with the intents the manager starts. It
 * waits until the whole clip is written, then stops. It checks the saved entry, its file, the
 * status message and a rescan from index.json, then deletes the recording. ShadowOsRename is
 * installed for this class, so Os.rename really moves files.
 */
package tv.q.player.player

import QStubServer
import android.Manifest
import android.app.Application
import android.system.Os
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/** On a device Os.rename moves a file in one step; Robolectric's own Os leaves the file where it is. */
@Implements(Os::class)
class ShadowOsRename {
    companion object {
        @JvmStatic @Implementation
        fun rename(oldPath: String, newPath: String) {
            // Files.move with ATOMIC_MOVE either moves the file in one step or throws
            // AtomicMoveNotSupportedException.
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowOsRename::class])
class RecordingManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Resolved against the test's working directory, and its parent folder is what the stub server
     * serves.
     */
    private val clip = File("../stubs/server/data/clip.ts")
    /**
     * Port 0 picks a free port, and origin gives the base URL that stream URLs are built from.
     */
    private val server = QStubServer.start(0, clip.parentFile)
    private val base = QStubServer.origin(server)
    /**
     * allowMainThreadQueries lets the DAOs be used from the test thread without Room refusing the
     * call.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() { stopKoin(); server.stop(0); db.close() }

    @Test
    fun aChannelIsRecordedToAFileAndListed() {
        val url = "$base/live/demo/demo123/101.ts"
        runBlocking {
            // start is given only channel id 7, so the sourceId p1 checked later has to come from
            // these rows.
            db.playlistDao().upsert(PlaylistEntity("p1", "Provider", "M3U", null, null, null, "$base/get.php", null, null, true, 0L))
            db.catalogDao().upsertChannels(listOf(ChannelEntity("7", "p1", "7", "News", null, null, null, url, null, null, 0, null, false, 0, false, 1)))
        }
        val json = Json { ignoreUnknownKeys = true }
        val settings = SettingsStore(app)
        val session = PlaybackSession(app, OkHttpClient())
        val manager = RecordingManager(app, json, settings, QRepository(db, OkHttpClient(), json, settings), session)
        // Registers this exact manager, so anything that resolves it from Koin shares the state
        // checked below.
        startKoin { modules(module { single { manager }; single { OkHttpClient() } }) }
        // Granted before start so that posting the recording notification is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // endsAt is an hour ahead, so the scheduled end cannot cut the recording short during the
        // test.
        manager.start(app, url, "News", "7", channelName = "News", endsAt = System.currentTimeMillis() + 3_600_000L)
        // Robolectric records a started service instead of running it, so the test waits for the
        // intent and builds the service itself.
        runUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals("tv.q.player.RECORD_START", start.action)
        // startId 1 here and 2 for the stop intent below, as the system numbers each start
        // command.
        val service = Robolectric.buildService(RecordService::class.java, start).create().startCommand(0, 1)
        // Stopping before the whole clip is copied would make the size and first-packet checks
        // below fail.
        runUntil { (manager.active.value?.bytesWritten ?: 0L) >= clip.length() }

        manager.stop(app)
        // The stop intent is delivered to the same service instance that handled the start.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Both conditions are needed: the active session clears, and the listed recording gets a
        // non-zero end time.
        runUntil { manager.active.value == null && manager.recordings.value.any { it.endedAt > 0L } }
        val saved = manager.recordings.value.single()
        assertEquals("7", saved.channelId)
        assertEquals("p1", saved.sourceId)
        assertTrue(saved.sizeBytes >= clip.length())
        // 188 bytes is one MPEG-TS packet, so the file's first packet must match the clip's byte
        // for byte.
        assertEquals(clip.readBytes().take(188), File(saved.path).readBytes().take(188))
        assertEquals("Recording saved · News", manager.message.value)

        // A fresh scan lists it again from the folder's index.json.
        manager.scan()
        // scan rebuilds the list from the folder, so getting the same id back proves index.json
        // was written.
        assertEquals(listOf(saved.id), manager.recordings.value.map { it.id })
        manager.delete(saved.id)
        assertTrue(manager.recordings.value.isEmpty())
        // delete removes the file as well as the list entry.
        assertTrue(!File(saved.path).exists())
    }
}

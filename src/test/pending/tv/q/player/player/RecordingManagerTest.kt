package tv.q.player.player

import android.Manifest
import android.app.Application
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
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = TestServer { TestServer.reply(it, 200, "TSDATA".toByteArray()) }
    private val db = Room.inMemoryDatabaseBuilder(app, QDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() { stopKoin(); server.close(); db.close() }

    @Test
    fun aChannelIsRecordedToAFileAndListed() {
        val url = "${server.base}/live/u/p/7.ts"
        runBlocking {
            db.playlistDao().upsert(PlaylistEntity("p1", "Provider", "M3U", null, null, null, "${server.base}/list.m3u", null, null, true, 0L))
            db.catalogDao().upsertChannels(listOf(ChannelEntity("7", "p1", "7", "News", null, null, null, url, null, null, 0, null, false, 0, false, 1)))
        }
        val json = Json { ignoreUnknownKeys = true }
        val settings = SettingsStore(app)
        val session = PlaybackSession(app, OkHttpClient())
        val manager = RecordingManager(app, json, settings, QRepository(db, OkHttpClient(), json, settings), session)
        startKoin { modules(module { single { manager }; single { OkHttpClient() } }) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        manager.start(app, url, "News", "7", channelName = "News", endsAt = System.currentTimeMillis() + 3_600_000L)
        runUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals("tv.q.player.RECORD_START", start.action)
        val service = Robolectric.buildService(RecordService::class.java, start).create().startCommand(0, 1)
        runUntil { (manager.active.value?.bytesWritten ?: 0L) >= 12L }

        manager.stop(app)
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        runUntil { manager.active.value == null && manager.recordings.value.any { it.endedAt > 0L } }
        val saved = manager.recordings.value.single()
        assertEquals("7", saved.channelId)
        assertEquals("p1", saved.sourceId)
        assertTrue(saved.sizeBytes >= 12L)
        assertTrue(java.io.File(saved.path).readText().startsWith("TSDATA"))
        assertEquals("Recording saved · News", manager.message.value)

        // A fresh scan lists it again from the folder's index.json.
        manager.scan()
        assertEquals(listOf(saved.id), manager.recordings.value.map { it.id })
        manager.delete(saved.id)
        assertTrue(manager.recordings.value.isEmpty())
        assertTrue(!java.io.File(saved.path).exists())
    }
}

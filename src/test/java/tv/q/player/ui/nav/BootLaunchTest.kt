/*
 * Checks qRootLaunch, which picks the start destination and optional quick-start playback args
 * from a fresh in-memory database and settings. With no playlist it returns login. Once a channel
 * on the active playlist has been zapped, it returns home with boot args holding that channel's
 * URL. A last-played channel on the inactive playlist gives home without args, and so does a
 * channel whose category is hidden.
 */
package tv.q.player.ui.nav

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.local.QDatabase
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

// No Koin here: QApp's graph would stay started for the tests that start their own.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BootLaunchTest {
    private fun playlist(id: String, active: Boolean) =
        PlaylistEntity(id, id, "m3u", null, null, null, "http://127.0.0.1/$id.m3u", null, null, active, 0L)

    private fun channel(id: String, playlistId: String) =
        ChannelEntity(id, playlistId, id, "Ch $id", null, "News", "$playlistId-news", "http://127.0.0.1/$id.ts", null, null, 0, null, false, 0, false, 1)

    @Test
    fun quickStartOnlyForAVisibleChannelOfTheActivePlaylist() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).build()
        val settings = SettingsStore(ctx)
        val repo = QRepository(db, OkHttpClient(), Json, settings)
        // A clean start: no playlist, so the Q-account gate.
        assertEquals("login" to null, qRootLaunch(repo, settings))

        db.playlistDao().upsert(playlist("a", true))
        db.playlistDao().upsert(playlist("b", false))
        db.catalogDao().upsertChannels(listOf(channel("a1", "a"), channel("b1", "b")))
        // Playing a1 is what the next start resumes.
        repo.recordZap(repo.channelById("a1")!!)
        val (dest, args) = qRootLaunch(repo, settings)
        assertEquals("home", dest)
        assertEquals("boot", args?.source)
        assertEquals("http://127.0.0.1/a1.ts", args?.url)

        // b1 exists but belongs to the inactive playlist b, so the launch falls back to plain
        // home.
        settings.setLastPlayedChannel("b1")
        assertEquals("home" to null, qRootLaunch(repo, settings))

        settings.setLastPlayedChannel("a1")
        repo.hideCategory("a-news")
        assertNull(qRootLaunch(repo, settings).second)
        db.close()
    }
}

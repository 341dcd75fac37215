/*
 * Checks QRepository jobs that talk to the provider over HTTP, using QStubServer on its data
 * folder, an in-memory Room database and the repository's own OkHttp client. Sources are added
 * either as an M3U URL or as an Xtream login. The tests then follow guide, timeshift, stream and
 * episode URLs back to the server. Byte counts are compared with clip.ts from the same folder, so
 * whole files are checked, not just status codes.
 */
package tv.q.player.data.repo

import QStubServer
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore

/** The repository's jobs that reach the provider, against the provider stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QRepositoryProviderTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val data = File("../stubs/server/data")
    private val server = QStubServer.start(0, data)
    private val origin = QStubServer.origin(server)
    private val db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
    private val http = QRepository.okHttp()
    /**
     * coerceInputValues turns nulls for non-null properties and unknown enum values into defaults;
     * explicitNulls = false lets absent nullable fields decode as null.
     */
    private val repo = QRepository(db, http, Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }, SettingsStore(ctx))

    @After
    fun stop() {
        db.close()
        server.stop(0)
    }

    private suspend fun addM3u() =
        repo.addM3u("Home", "$origin/get.php?username=demo&password=demo123&type=m3u_plus&output=ts", null, null, true)

    private suspend fun channel(name: String) = repo.observeLiveChannels("ALL").first().first { it.name == name }

    private fun code(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    /**
     * Returns the status together with the full body length, so a URL must serve the whole file to
     * pass.
     */
    private fun bytes(url: String) = http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.bytes().size.toLong() }

    @Test
    fun m3uGuideGivesNowAndNext() = runBlocking {
        val id = addM3u()
        assertTrue(repo.refreshEpg(id).isSuccess)
        val nn = repo.nowNext(channel("Q News"))
        val now = System.currentTimeMillis()
        // The now programme started at or before the clock and ends after it, and next starts
        // exactly where now ends.
        assertTrue(nn.now!!.startMs <= now && now < nn.now!!.endMs)
        assertEquals(nn.now!!.endMs, nn.next!!.startMs)
    }

    @Test
    fun pastProgrammePlaysFromItsTimeshiftUrl() = runBlocking {
        val id = addM3u()
        assertTrue(repo.refreshEpg(id).isSuccess)
        val news = channel("Q News")
        val now = System.currentTimeMillis()
        // Looks back twelve hours and picks the first programme that has already ended.
        val past = repo.programmesForChannels(listOf(news), now - 12 * 3_600_000L, now).getValue(news.id).first { it.endMs < now }
        // Whole minutes by integer division: a programme of 30.5 minutes asks for 30.
        val url = repo.xtreamTimeshiftUrl(news, past.startMs, (past.durationMs / 60_000).toInt())!!
        assertEquals(200 to File(data, "clip.ts").length(), bytes(url))
    }

    @Test
    fun xtreamSourceBringsItsChannelsAndCategories() = runBlocking {
        val id = repo.addXtream("Provider", origin, "demo", "demo123", "Q/1.0")
        assertEquals(id, repo.activePlaylist.first()?.id)
        assertEquals(setOf("News", "Sports", "Kids"), repo.liveCategories.first().map { it.name }.toSet())
        val sports = repo.liveCategories.first().first { it.name == "Sports" }
        assertEquals(listOf("Arena Sport", "Goal TV"), repo.observeLiveChannels(sports.id).first().map { it.name })
        assertEquals(setOf("Action", "Drama"), repo.observeVisibleVodCategories("MOVIE").first().map { it.name }.toSet())
        assertEquals(setOf("Comedy", "Documentary"), repo.observeVisibleVodCategories("SERIES").first().map { it.name }.toSet())
        // A live channel has no end: its answer is checked, not read. It is asked for as HLS.
        assertTrue(channel("Q News").streamUrl.endsWith(".m3u8"))
        assertEquals(200, code(channel("Q News").streamUrl))
    }

    @Test
    fun xtreamServerWithATrailingSlashPlaysAndAnEditBuildsItsGuideUrl() = runBlocking {
        // The server base carries a trailing slash; the stream must still answer 200, and after an
        // edit the guide URL is expected with a single slash before xmltv.php.
        val id = repo.addXtream("Provider", "$origin/", "demo", "demo123", "Q/1.0")
        assertEquals(200, code(channel("Q News").streamUrl))
        assertTrue(repo.savePlaylist(PlaylistEdit.xtream(repo.playlistForEdit(id)!!, "Provider", "$origin/", "demo", "demo123")).isSuccess)
        val guide = repo.playlistForEdit(id)?.epgUrl!!
        assertEquals("$origin/xmltv.php?username=demo&password=demo123", guide)
        assertEquals(200, code(guide))
    }

    @Test
    fun homeRowFillsItsLimitFromTheVisibleCategories() = runBlocking {
        val id = repo.addXtream("Provider", origin, "demo", "demo123", "Q/1.0")
        val action = repo.observeVisibleVodCategories("MOVIE").first().first { it.name == "Action" }
        assertTrue(repo.setCategoryVisible(id, action.id, false) { true })
        val playlist = repo.activePlaylist.first()
        // The transform runs inside flow {} with the collector as its receiver, so each value it
        // emits becomes one version of the row.
        val row = flow<Any?> { HomeVodTransform("MOVIE", repo, 1).invoke(this, playlist) }
        // For up to ten seconds, emissions that are empty or still hold North Line are skipped;
        // the first other one must be just Quiet Field.
        assertEquals(listOf("Quiet Field"), withTimeout(10_000) { row.map { (it as List<*>).map { m -> (m as VodItem).name } }.first { it.isNotEmpty() && "North Line" !in it } })
    }

    @Test
    fun seriesListsItsEpisodesWithPlayableUrls() = runBlocking {
        repo.addXtream("Provider", origin, "demo", "demo123", "Q/1.0")
        val series = repo.observeVod("SERIES", null).first().first { it.name == "Corner Shop" }
        val episodes = repo.episodes(series.id)
        // Episodes are expected in season order, then by episode number.
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), episodes.map { it.season to it.episodeNum })
        // Only the end of the name is checked, so text may come before the episode title.
        assertTrue(episodes.first().name.endsWith("Opening Day"))
        assertEquals(200 to File(data, "clip.ts").length(), bytes(episodes.first().streamUrl))
        // Once episodes has loaded, cachedEpisodes is expected to give an equal list.
        assertEquals(episodes, repo.cachedEpisodes(series.id))
    }
}

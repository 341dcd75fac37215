/*
 * Runs QRepository's jobs end to end on an in-memory Room database, SettingsStore and OkHttp,
 * against a JDK HttpServer on 127.0.0.1. The server serves whatever text m3u holds at request
 * time, plus a guide built around the current clock, so a test can change m3u and then refresh.
 * setUp builds a fresh server, database and repository for each test, and tearDown closes them.
 * Sources come from addM3u, and some tests start from seedDemo instead.
 */
package tv.q.player.data.repo

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore

/** One test per repository job, through QRepository built with the four things Koin hands it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QRepositoryJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var db: QDatabase
    private lateinit var settings: SettingsStore
    private lateinit var repo: QRepository
    /**
     * Read by the handler on each request, so reassigning it changes what the next load or refresh
     * gets; it is set in setUp after the server starts, since playlist() needs base.
     */
    private var m3u = ""
    /**
     * A getter, because the port exists only once the server is created; reading it before setUp
     * throws, as server is lateinit.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/list.m3u" -> m3u
                "/guide.xml" -> guide()
                else -> null
            }
            val bytes = body?.toByteArray() ?: ByteArray(0)
            // A null body means an unknown path and gives 404; -1 as the length tells HttpServer
            // there is no body, which is used when the text is empty.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        m3u = playlist("News One" to "News", "Sport One" to "Sport")
        db = Room.inMemoryDatabaseBuilder(ctx, QDatabase::class.java).allowMainThreadQueries().build()
        settings = SettingsStore(ctx)
        repo = QRepository(db, QRepository.okHttp(), Json { ignoreUnknownKeys = true; isLenient = true }, settings)
    }

    @After
    fun tearDown() {
        db.close()
        server.stop(0)
    }

    /**
     * Pair N, counted from 0, becomes channel chN in its group, streaming from /live/N.ts; the
     * second pair gives ch1.
     */
    private fun playlist(vararg channels: Pair<String, String>) = buildString {
        append("#EXTM3U url-tvg=\"$base/guide.xml\"\n")
        channels.forEachIndexed { i, (name, group) ->
            append("#EXTINF:-1 tvg-id=\"ch$i\" group-title=\"$group\",$name\n$base/live/$i.ts\n")
        }
    }

    private fun guide(): String {
        // Times are written as yyyyMMddHHmmss plus a zone offset, formatted in UTC.
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        fun t(ms: Long) = fmt.format(Date(ms))
        // Only ch0 has programmes: one from ten minutes ago to ten minutes ahead, then one until
        // thirty minutes ahead.
        return """<?xml version="1.0"?><tv>
            <channel id="ch0"><display-name>News One</display-name></channel>
            <programme channel="ch0" start="${t(now - 600_000)}" stop="${t(now + 600_000)}"><title>Morning News</title></programme>
            <programme channel="ch0" start="${t(now + 600_000)}" stop="${t(now + 1_800_000)}"><title>Weather</title></programme>
            </tv>"""
    }

    private suspend fun addM3u(name: String = "Home", active: Boolean = true) =
        repo.addM3u(name, "$base/list.m3u", null, null, active)

    @Test
    fun addM3uSourceLoadsItsChannelsAndCategoriesAndBecomesActive() = runBlocking {
        val id = addM3u()
        assertEquals(id, repo.activePlaylist.first()?.id)
        assertEquals(listOf("News", "Sport"), repo.liveCategories.first().map { it.name })
        // liveChannelCount only gates the check; the number compared is read from the DAO for this
        // playlist.
        assertEquals(2, repo.liveChannelCount().let { if (it > 0) db.catalogDao().channels(id).size else 0 })
        // The playlist's url-tvg header is expected to become the saved EPG URL.
        assertEquals("$base/guide.xml", repo.playlistForEdit(id)?.epgUrl)
    }

    @Test
    fun addM3uThatFailsToLoadLeavesNoPlaylist() = runBlocking {
        // Adding a list that answers 404 must throw, and it must leave no playlist row and no home
        // channels behind.
        try {
            repo.addM3u("Broken", "$base/missing.m3u", null, null, true)
            fail("a source that cannot load must not be added")
        } catch (_: Exception) {
        }
        assertTrue(db.playlistDao().all().isEmpty())
        assertTrue(repo.observeHomeChannels().first().isEmpty())
    }

    @Test
    fun demoSeedsCatalogueGuideAndProgressAndBecomesActive() = runBlocking {
        repo.seedDemo()
        assertEquals("demo", repo.activePlaylist.first()?.id)
        assertTrue(repo.liveChannelCount() > 0)
        assertTrue(repo.continueWatching.first().isNotEmpty())
        assertTrue(settings.isDemoSeeded())
    }

    @Test
    fun aMovieInAHiddenCategoryMayNotPlay() = runBlocking {
        repo.seedDemo()
        val movie = db.catalogDao().vod("demo", "MOVIE").first()
        assertTrue(repo.playbackAllowed(movie.id, "MOVIE"))
        // setCategoryVisible is expected to report true for an existing category; hiding the
        // movie's category is then enough to refuse playback.
        assertTrue(repo.setCategoryVisible("demo", checkNotNull(movie.categoryId), false) { true })
        assertFalse(repo.playbackAllowed(movie.id, "MOVIE"))
    }

    @Test
    fun switchEditAndDeleteSources() = runBlocking {
        val first = addM3u("First")
        val second = addM3u("Second", active = false)
        // The second source, added with active = false, leaves the first one active until activate
        // is called.
        assertEquals(first, repo.activePlaylist.first()?.id)
        repo.activate(second)
        assertEquals(second, repo.activePlaylist.first()?.id)
        val current = checkNotNull(repo.playlistForEdit(second))
        repo.savePlaylist(PlaylistEdit.m3u(current, "Renamed", "$base/list.m3u", ""))
        assertEquals("Renamed", repo.playlistForEdit(second)?.name)
        repo.deletePlaylist(second)
        assertNull(repo.playlistForEdit(second))
        // Deleting the active source is expected to leave the first one active again.
        assertEquals(first, repo.activePlaylist.first()?.id)
    }

    @Test
    fun refreshPicksUpNewChannels() = runBlocking {
        val id = addM3u()
        m3u = playlist("News One" to "News", "Sport One" to "Sport", "Movies One" to "Movies")
        // refresh downloads the current m3u text, so the added channel and its Movies category
        // appear.
        assertTrue(repo.refresh(id).isSuccess)
        assertEquals(3, db.catalogDao().channels(id).size)
        assertEquals(setOf("News", "Sport", "Movies"), repo.liveCategories.first().map { it.name }.toSet())
    }

    @Test
    fun hiddenAndLockedCategoriesLeaveTheVisibleList() = runBlocking {
        val id = addM3u()
        val news = repo.liveCategories.first().first { it.name == "News" }
        assertTrue(repo.setCategoryVisible(id, news.id, false) { true })
        // first { it.size == 1 } waits for the emission that reflects the change, rather than
        // taking whichever emission comes first.
        assertEquals(listOf("Sport"), repo.visibleLiveCategories.first { it.size == 1 }.map { it.name })
        assertTrue(repo.setCategoryVisible(id, news.id, true) { true })
        val sport = repo.liveCategories.first().first { it.name == "Sport" }
        assertTrue(repo.setCategoryLocked(id, sport.id, true))
        settings.setPin("1234")
        // With Sport locked and a PIN set, Sport is expected to leave the visible list, while
        // News, shown again, returns.
        assertEquals(listOf("News"), repo.visibleLiveCategories.first { it.size == 1 }.map { it.name })
        // An unknown category id gives false instead of an exception.
        assertFalse(repo.setCategoryVisible(id, "not-a-category", false) { true })
    }

    @Test
    fun searchFindsChannelsAndHistoryRemembersQueries() = runBlocking {
        addM3u()
        assertEquals(listOf("Sport One"), repo.search("sport").channels.map { it.name })
        // Both names contain s, yet a one-letter query finds nothing.
        assertTrue(repo.search("s").channels.isEmpty())
        repo.recordSearch("sport")
        repo.recordSearch("news")
        // Compared as a set, so history order is not checked here.
        assertEquals(setOf("news", "sport"), repo.searchHistory.first().toSet())
        repo.removeSearch("news")
        assertEquals(listOf("sport"), repo.searchHistory.first())
        repo.clearSearchHistory()
        assertTrue(repo.searchHistory.first().isEmpty())
    }

    @Test
    fun favouritesAndMyList() = runBlocking {
        repo.seedDemo()
        val movie = db.catalogDao().vod("demo", "MOVIE").first()
        assertTrue(repo.toggleFavourite(movie.id, MediaKind.MOVIE))
        assertTrue(repo.isVodFavourite(movie.id))
        // toggleFavourite returns the new state: true when added, and false when the second call
        // removes it.
        assertFalse(repo.toggleFavourite(movie.id, MediaKind.MOVIE))
        assertFalse(repo.isVodFavourite(movie.id))
    }

    @Test
    fun progressIsSavedAndShownInContinueWatching() = runBlocking {
        repo.seedDemo()
        val movie = db.catalogDao().vod("demo", "MOVIE").last()
        // The epoch from prepareProgressForPlayback is passed back to saveProgress unchanged.
        val prepared = repo.prepareProgressForPlayback(movie.id, MediaKind.MOVIE, fromStart = false)
        repo.saveProgress(movie.id, MediaKind.MOVIE, 60_000, 600_000, movie.name, movie.poster, movie.streamUrl, prepared.epoch)
        assertEquals(60_000L, repo.progressOf(movie.id)?.positionMs)
        assertNotNull(repo.continueWatching.first().firstOrNull { it.itemId == movie.id })
    }
}

package tv.q.player.data.remote.xtream

import QStubServer
import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.PlaylistExpiry

/** The provider stand-in answers the app's Xtream calls and the URLs XtreamUrls builds, and only for its line. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XtreamProviderTest {
    private val data = File("../stubs/server/data")
    private val server = QStubServer.start(0, data)
    private val origin = QStubServer.origin(server)
    private val http = OkHttpClient()
    // The app's Json settings (di/KoinModules).
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true; explicitNulls = false }
    private val api = Retrofit.Builder().baseUrl(XtreamUrls.playerApi(origin)).client(http)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build().create(XtreamApi::class.java)

    @After
    fun stop() = server.stop(0)

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun answersTheLineItsCatalogueAndItsStreams() = runBlocking {
        val user = api.auth("demo", "demo123").user_info!!
        assertEquals(2, LineBudget.parseMaxConnections(user.max_connections))
        assertTrue(PlaylistExpiry.parseXtreamExpDate(user.exp_date) > System.currentTimeMillis())
        assertEquals(listOf("News", "Sports", "Kids"), api.liveCategories("demo", "demo123").map { it.category_name })
        val news = api.liveStreams("demo", "demo123").first()
        assertEquals(101, news.stream_id)
        assertEquals("q.news", news.epg_channel_id)
        assertEquals(1, news.tv_archive)
        val movie = api.vodStreams("demo", "demo123").first()
        assertEquals("ts", movie.container_extension)
        assertEquals(movie.plot, api.vodInfo("demo", "demo123", movie.stream_id.toString()).info?.plot)
        val series = api.series("demo", "demo123").first()
        val episodes = api.seriesInfo("demo", "demo123", series.series_id.toString()).episodes
        assertEquals(listOf("1", "2"), episodes.keys.toList())
        val listings = api.shortEpg("demo", "demo123", "101", 2).epg_listings
        assertEquals(2, listings.size)
        assertTrue(listings.first().stop_timestamp!!.toLong() * 1000 > System.currentTimeMillis())

        val clip = File(data, "clip.ts").length()
        val started = System.currentTimeMillis() - 2 * 3_600_000L
        val episode = episodes.getValue("1").first()
        listOf(
            XtreamUrls.liveHls(origin, "demo", "demo123", "101"),
            XtreamUrls.movie(origin, "demo", "demo123", "${movie.stream_id}", movie.container_extension!!),
            XtreamUrls.series(origin, "demo", "demo123", episode.id!!, ""),
            XtreamUrls.timeshift(origin, "demo", "demo123", "101", started, 60),
        ).forEach { url -> get(url).use { assertEquals(url, clip, it.body!!.bytes().size.toLong()) } }
        // Goal TV keeps no archive.
        get(XtreamUrls.timeshift(origin, "demo", "demo123", "104", started, 60)).use { assertEquals(404, it.code) }
        val guide = get(XtreamUrls.xmltv("$origin/", "demo", "demo123")).use { it.body!!.string() }
        assertTrue(guide.contains("channel=\"q.news\""))
    }

    @Test
    fun refusesAWrongPassword() = runBlocking {
        assertNull(api.auth("demo", "wrong").user_info?.status)
        assertTrue(runCatching { api.liveStreams("demo", "wrong") }.exceptionOrNull() is SerializationException)
        get(XtreamUrls.liveTs(origin, "demo", "wrong", "101")).use { assertEquals(401, it.code) }
        get(XtreamUrls.xmltv("$origin/", "demo", "wrong")).use { assertEquals(401, it.code) }
    }
}

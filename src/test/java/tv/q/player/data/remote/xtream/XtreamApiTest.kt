/*
 * Runs the Retrofit XtreamApi against an in-process JDK HttpServer. It checks that loose
 * player_api JSON decodes into the models, that a refused login throws HttpException, and that
 * XtreamUrls builds stream URLs. The handler picks its reply from substrings of the query and
 * records each query, so a test can check what was sent.
 */
package tv.q.player.data.remote.xtream

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Retrofit
import java.net.InetSocketAddress

class XtreamApiTest {
    /**
     * Filled in arrival order; the series test reads the last one to check parameter order.
     */
    private val queries = mutableListOf<String>()
    /**
     * Port 0 lets the OS choose a free port, which is read back from server.address for the base
     * URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/player_api.php") { ex ->
            val q = ex.requestURI.query
            queries += q
            // Branches are tried top to bottom, so password=bad gives 401 whatever the action, and
            // any other request gets the auth reply.
            val (code, body) = when {
                "password=bad" in q -> 401 to "{}"
                "action=get_live_streams" in q -> 200 to """[
                    {"num":1,"name":"News One","stream_id":"101","stream_icon":"","category_id":7,"tv_archive":"1","tv_archive_duration":3,"is_adult":"0","epg_channel_id":"news.uk"},
                    {"name":"Odd","stream_id":null,"category_id":"","tv_archive":"x","stream_icon":["http://127.0.0.1/a.png"]}]"""
                "action=get_series_info" in q -> 200 to """{"info":{"name":"Show","backdrop_path":["http://127.0.0.1/b.jpg"]},
                    "episodes":{"1":[{"id":"55","episode_num":"2","title":"Two","container_extension":"mkv","season":1,"info":{"plot":"null","overview":"Second"}}]}}"""
                else -> 200 to """{"user_info":{"username":"u","status":"Active","exp_date":"1735689600","max_connections":"2"}}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong()); ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val api = Retrofit.Builder()
        .baseUrl(XtreamUrls.playerApi("127.0.0.1:${server.address.port}"))
        .addConverterFactory(Json { ignoreUnknownKeys = true; isLenient = true }.asConverterFactory("application/json".toMediaType()))
        .build().create(XtreamApi::class.java)

    @After fun stop() = server.stop(0)

    @Test
    fun playerApiJsonDecodesIntoTheModels() = runBlocking {
        val auth = api.auth("u", "p")
        // exp_date arrives as a string of seconds and is expected back multiplied by 1000.
        assertEquals(1735689600000L, tv.q.player.data.model.PlaylistExpiry.parseXtreamExpDate(auth.user_info?.exp_date))
        assertEquals(2, tv.q.player.data.model.LineBudget.parseMaxConnections(auth.user_info?.max_connections))

        val (news, odd) = api.liveStreams("u", "p")
        assertEquals(101, news.stream_id)
        // Mismatched types are coerced: category_id 7 becomes "7", and tv_archive "1" and is_adult
        // "0" become ints.
        assertEquals("7", news.category_id)
        assertEquals(1, news.tv_archive)
        assertEquals(0, news.is_adult)
        // Numbers as strings, nulls, blanks, arrays and junk all decode without failing.
        assertNull(odd.stream_id)
        assertNull(odd.category_id)
        assertNull(odd.tv_archive)
        // An icon sent as a one-element array comes out as that element.
        assertEquals("http://127.0.0.1/a.png", odd.stream_icon)

        val info = api.seriesInfo("u", "p", "9")
        val episode = info.episodes.getValue("1").single()
        assertEquals("55", episode.id)
        assertEquals(2, episode.episode_num)
        // plot holds the text "null", so descriptionText is expected to use overview instead.
        assertEquals("Second", episode.info?.descriptionText())
        assertEquals("action=get_series_info&username=u&password=p&series_id=9", queries.last())
    }

    @Test(expected = HttpException::class)
    fun aRefusedLoginFails() = runBlocking<Unit> { api.auth("u", "bad") }

    @Test
    fun streamUrlsWithNoListedContainerTakeTheDefaultOne() {
        // An empty or whitespace-only container falls back to mp4; in the timeshift URL the 30
        // precedes the formatted start, which for 0 ms is 1970-01-01:00-00.
        assertEquals("http://h/series/u/p/55.mp4", XtreamUrls.series("h", "u", "p", "55", " "))
        assertEquals("http://h/movie/u/p/201.mp4", XtreamUrls.movie("h", "u", "p", "201", ""))
        assertEquals("http://h/timeshift/u/p/30/1970-01-01:00-00/101.ts", XtreamUrls.timeshift("h", "u", "p", "101", 0L, 30))
    }
}

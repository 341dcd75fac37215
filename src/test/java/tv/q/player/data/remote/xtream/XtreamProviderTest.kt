package tv.q.player.data.remote.xtream

import QStubServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.PlaylistExpiry

/** The provider stand-in answers the Xtream calls and the URLs XtreamUrls builds, and only for its line. */
class XtreamProviderTest {
    private val data = File("../stubs/server/data")
    private val server = QStubServer.start(0, data)
    private val origin = QStubServer.origin(server)
    private val http = OkHttpClient()

    @After
    fun stop() = server.stop(0)

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    private fun api(user: String, pass: String, action: String = "") =
        Json.parseToJsonElement(get(XtreamUrls.playerApi(origin) + "player_api.php?username=$user&password=$pass$action")
            .use { it.body!!.string() })

    @Test
    fun answersTheLineItsCatalogueAndItsStreams() {
        val user = api("demo", "demo123").jsonObject["user_info"]!!.jsonObject
        assertEquals(2, LineBudget.parseMaxConnections(user["max_connections"]!!.jsonPrimitive.content))
        assertTrue(PlaylistExpiry.parseXtreamExpDate(user["exp_date"]!!.jsonPrimitive.content) > System.currentTimeMillis())
        val news = api("demo", "demo123", "&action=get_live_streams&category_id=1").jsonArray.first().jsonObject
        assertEquals(101, news["stream_id"]!!.jsonPrimitive.int)
        assertEquals("q.news", news["epg_channel_id"]!!.jsonPrimitive.content)
        assertEquals(1, news["tv_archive"]!!.jsonPrimitive.int)
        val episodes = api("demo", "demo123", "&action=get_series_info&series_id=301").jsonObject["episodes"]!!.jsonObject
        assertEquals(listOf("1", "2"), episodes.keys.toList())
        val listings = api("demo", "demo123", "&action=get_short_epg&stream_id=101&limit=2").jsonObject["epg_listings"]!!.jsonArray
        assertEquals(2, listings.size)
        assertTrue(listings.first().jsonObject["stop_timestamp"]!!.jsonPrimitive.content.toLong() * 1000 > System.currentTimeMillis())

        val clip = File(data, "clip.ts").length()
        val started = System.currentTimeMillis() - 2 * 3_600_000L
        listOf(
            XtreamUrls.liveHls(origin, "demo", "demo123", "101"),
            XtreamUrls.movie(origin, "demo", "demo123", "202", "ts"),
            XtreamUrls.series(origin, "demo", "demo123", "3011", ""),
            XtreamUrls.timeshift(origin, "demo", "demo123", "101", started, 60),
        ).forEach { url -> get(url).use { assertEquals(url, clip, it.body!!.bytes().size.toLong()) } }
        // Goal TV keeps no archive.
        get(XtreamUrls.timeshift(origin, "demo", "demo123", "104", started, 60)).use { assertEquals(404, it.code) }
        val guide = get(XtreamUrls.xmltv("$origin/", "demo", "demo123")).use { it.body!!.string() }
        assertTrue(guide.contains("channel=\"q.news\""))
    }

    @Test
    fun refusesAWrongPassword() {
        assertEquals(0, api("demo", "wrong").jsonObject["user_info"]!!.jsonObject["auth"]!!.jsonPrimitive.int)
        assertTrue(api("demo", "wrong", "&action=get_live_streams") !is JsonArray)
        get(XtreamUrls.liveTs(origin, "demo", "wrong", "101")).use { assertEquals(401, it.code) }
        get(XtreamUrls.xmltv("$origin/", "demo", "wrong")).use { assertEquals(401, it.code) }
    }
}

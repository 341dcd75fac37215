/*
 * Fetches the m3u_plus playlist from QStubServer with OkHttp and parses it with M3uParser. It then
 * downloads the playlist's guide URL into XmltvParser and checks that the two agree on channels
 * and on current programmes. The server reads its files from a path relative to the working
 * directory and is stopped after each test.
 */
package tv.q.player.data.remote.m3u

import QStubServer
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.remote.epg.XmltvParser

/** The provider stand-in's M3U, with its guide URL and catch-up template, and its guide, read by the app's parsers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class M3uProviderTest {
    private val server = QStubServer.start(0, File("../stubs/server/data"))
    private val origin = QStubServer.origin(server)
    private val http = OkHttpClient()

    @After
    fun stop() = server.stop(0)

    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute()

    @Test
    fun playlistNamesItsGuideAndCatchUp() {
        val text = get("$origin/get.php?username=demo&password=demo123&type=m3u_plus&output=ts").use { it.body!!.string() }

        val playlist = M3uParser.parse(text)

        // The guide URL is expected on the request's origin, with the same credentials as query
        // parameters.
        assertEquals("$origin/xmltv.php?username=demo&password=demo123", playlist.tvgUrl)
        assertEquals(listOf("q.news", "world24", "arena.sport", "goal.tv", "kids.club"), playlist.entries.map { it.tvgId })
        val news = playlist.entries.first()
        assertEquals("News", news.groupTitle)
        assertEquals(3, news.catchupDays)
        // The catch-up template keeps its {duration} and {start} placeholders as text.
        assertEquals("$origin/timeshift/demo/demo123/{duration}/{start}/101.ts", news.catchupSource)
        get(news.url).use { assertEquals(200, it.code) }

        val guide = XmltvParser.parse(get(playlist.tvgUrl!!).use { it.body!!.string() }, "m3u")
        assertEquals(playlist.entries.map { it.tvgId }, guide.channels.map { it.id })
        // The guide's times are moved to today: a programme of each channel is on now.
        val now = System.currentTimeMillis()
        // Start is inclusive and end exclusive; the list comparison needs exactly one such
        // programme per channel, in playlist order.
        val onNow = guide.programmes.filter { it.startMs <= now && now < it.endMs }
        assertEquals(playlist.entries.map { it.tvgId }, onNow.map { it.channelTvgId })
    }
}

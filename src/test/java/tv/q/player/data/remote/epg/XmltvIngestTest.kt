/*
 * Parses a small XMLTV guide with XmltvParser inside a time window, stores the programmes through
 * the EPG DAO in an in-memory QDatabase, and reads back now and next for one channel. It checks
 * that both the window and an empty channel attribute drop programmes. It also checks that the
 * display name reaches each programme and that merging the same rows a second time writes nothing.
 */
package tv.q.player.data.remote.epg

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.local.QDatabase

// QApp is not in the build yet, so a plain Application hosts these tests.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class XmltvIngestTest {
    /**
     * Three programmes on news.uk run 10:00–11:00 and 11:00–12:00 on 1 January and 10:00–11:00 the
     * next day; a fourth has an empty channel.
     */
    private val xml = """<?xml version="1.0" encoding="UTF-8"?>
        <tv>
          <channel id="news.uk"><display-name>News One</display-name></channel>
          <programme channel="news.uk" start="20240101100000 +0000" stop="20240101110000 +0000"><title>Morning</title><desc>Headlines</desc></programme>
          <programme channel="news.uk" start="20240101110000 +0000" stop="20240101120000 +0000"><title>Noon</title></programme>
          <programme channel="news.uk" start="20240102100000 +0000" stop="20240102110000 +0000"><title>Tomorrow</title></programme>
          <programme channel="" start="20240101100000 +0000" stop="20240101110000 +0000"><title>No channel</title></programme>
        </tv>"""

    @Test
    fun parsedProgrammesLandInRoomAndAnswerNowAndNext() = runBlocking {
        val start = 1704103200000L // 2024-01-01 10:00 UTC
        // The window ends before the next day's programme, and one without a channel is dropped.
        val data = XmltvParser.parse(xml.byteInputStream(), "p1", start - 3_600_000L, start + 6 * 3_600_000L)
        // The window runs from 09:00 to 16:00 on 1 January, so only Morning and Noon fall inside
        // it.
        assertEquals(listOf("Morning", "Noon"), data.programmes.map { it.title })
        // channelName comes from the display-name of the channel element whose id matches the
        // programme's channel.
        assertEquals("News One", data.programmes[0].channelName)

        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), QDatabase::class.java).build()
        val rows = data.programmes.map {
            // Each row keeps the parser's id and tvg id and ties the programme to channel p1-ch-1
            // of playlist p1.
            EpgEntity(it.id, it.channelTvgId, "p1-ch-1", "p1", it.title, it.description, it.startMs, it.endMs)
        }
        // mergeBatch returns the number of rows it wrote, so both are counted on the first merge.
        assertEquals(2, db.epgDao().mergeBatch(rows))
        // Merging the same guide again changes nothing.
        assertEquals(0, db.epgDao().mergeBatch(rows))
        // At 10:01 Morning (10:00–11:00) is on now, and Noon, which starts at 11:00, comes next.
        assertEquals("Morning", db.epgDao().now("news.uk", "p1-ch-1", start + 60_000L)?.title)
        assertEquals("Noon", db.epgDao().next("news.uk", "p1-ch-1", start + 60_000L)?.title)
        db.close()
    }
}

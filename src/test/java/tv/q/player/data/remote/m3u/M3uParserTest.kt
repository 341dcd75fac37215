/*
 * Checks M3uParser on a hand-built playlist and on its EXTINF helpers: guide URL, attributes,
 * per-entry options and how duration, attributes and title split.
 */
package tv.q.player.data.remote.m3u

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class M3uParserTest {
    @Test
    fun parsesAPlaylistWithItsGuideUrlAndChannels() {
        // Line endings mix CRLF and LF, a quoted group title holds a comma, and the last URL has
        // no #EXTINF before it; the expected size of 2 shows that URL is dropped.
        val text = "#EXTM3U url-tvg=\"http://127.0.0.1/xmltv.php\"\r\n" +
            "#EXTINF:-1 tvg-id=\"news.uk\" tvg-logo=\"http://127.0.0.1/n.png\" group-title=\"News, World\" catchup-days=\"3\",News One\r\n" +
            "#EXTVLCOPT:http-user-agent=QBox\n" +
            "http://127.0.0.1/live/u/p/1.ts\n" +
            "#EXTINF:-1,\n" +
            "#EXTGRP:Films\n" +
            "http://127.0.0.1/live/u/p/2.ts\n" +
            "http://127.0.0.1/orphan.ts\n"

        val playlist = M3uParser.parse(text)

        assertEquals("http://127.0.0.1/xmltv.php", playlist.tvgUrl)
        assertEquals(2, playlist.entries.size)
        val news = playlist.entries[0]
        assertEquals("News One", news.name)
        assertEquals("news.uk", news.tvgId)
        assertEquals("News, World", news.groupTitle)
        assertEquals(3, news.catchupDays)
        assertEquals("QBox", news.userAgent)
        assertEquals(-1.0, news.durationSec!!, 0.0)
        // A blank name falls back to the URL, and #EXTGRP gives the group.
        val second = playlist.entries[1]
        assertEquals("http://127.0.0.1/live/u/p/2.ts", second.name)
        assertEquals("Films", second.groupTitle)
        assertNull(second.userAgent)
    }

    @Test
    fun splitsExtinfOnTheFirstUnquotedComma() {
        // Single quotes shield the comma in tvg-name; with no unquoted comma, the whole input
        // becomes the title.
        assertEquals(Triple("-1", "tvg-name='a,b'", "Name"), M3uParser.splitExtinf("-1 tvg-name='a,b',Name"))
        assertEquals(Triple("-1", "", "-1 foo"), M3uParser.splitExtinf("-1 foo"))
        // Keys come back lowercased and the quotes leave the values.
        assertEquals(mapOf("x" to "1", "tvg-id" to "a b"), M3uParser.parseAttrs("X=1 tvg-id=\"a b\""))
    }
}

/*
 * Checks the playlist rules that need no database: Xtream expiry parsing and the captions built
 * from it, and the line budget that limits extra screens and recordings by the line's connection
 * count.
 */
package tv.q.player.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistRulesTest {
    private val day = 86_400_000L

    @Test
    fun expiryDatesAndCaptions() {
        // Seconds and milliseconds give the same instant: the ten-digit value is scaled by 1000,
        // and the thirteen-digit value is kept as it is.
        assertEquals(1_700_000_000_000L, PlaylistExpiry.parseXtreamExpDate("1700000000"))
        assertEquals(1_700_000_000_000L, PlaylistExpiry.parseXtreamExpDate("1700000000000"))
        // Null, empty, zero and any text that is not a number all mean no expiry, which is 0.
        for (none in listOf(null, "", "0", "null", "Unlimited", "soon")) assertEquals(0L, PlaylistExpiry.parseXtreamExpDate(none))
        val now = 1_700_000_000_000L
        assertNull(PlaylistExpiry.caption(now, 0L))
        assertEquals("Playlist expired", PlaylistExpiry.caption(now, now - 2 * day))
        // A date only three hours past already reads as expired; it is not rounded to days.
        assertEquals("Playlist expired", PlaylistExpiry.caption(now, now - 3 * 3_600_000L))
        // 36 hours ahead reads as tomorrow, not as a count of days.
        assertEquals("Expires tomorrow", PlaylistExpiry.caption(now, now + 36 * 3_600_000L))
        assertEquals("Expires in 5 days", PlaylistExpiry.caption(now, now + 5 * day))
    }

    @Test
    fun lineBudgetCapsScreensAndRecordings() {
        // An unreadable connection count counts as one line.
        assertEquals(1, LineBudget.parseMaxConnections("x"))
        // One line leaves no extra screen, and nine lines are still capped at five.
        assertEquals(0, LineBudget.maxScreens(1))
        assertEquals(5, LineBudget.maxScreens(9))
        assertEquals(3, LineBudget.clampScreens(4, 3))
        // With one line, three screens clamp to none.
        assertEquals(0, LineBudget.clampScreens(3, 1))
        assertTrue(LineBudget.canStartRecording(lines = 2, watchingScreens = 1))
        // With no lines left, no recording may start.
        assertFalse(LineBudget.canStartRecording(lines = 0, watchingScreens = 1))
    }
}

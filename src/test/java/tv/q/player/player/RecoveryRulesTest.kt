package tv.q.player.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RecoveryRulesTest {
    @Test
    fun vodEndsAndRenewsOnlyWhenThePlayerStoppedEarly() {
        // 20 s short of a 600 s film is premature; 10 s short is the end.
        assertTrue(StreamRecoveryPolicy.prematureEnd(false, 580_000, 600_000))
        assertFalse(StreamRecoveryPolicy.prematureEnd(false, 590_000, 600_000))
        assertFalse(StreamRecoveryPolicy.prematureEnd(true, 0, 600_000))
        assertTrue(VodRecoveryRules.terminalEnd(false, true, 590_000, 600_000))
        assertFalse(VodRecoveryRules.terminalEnd(false, true, 580_000, 600_000))
        assertTrue(VodRecoveryRules.manualRenew(live = false, playerFailed = true, ended = false, exhausted = false))
        assertFalse(VodRecoveryRules.manualRenew(live = true, playerFailed = true, ended = true, exhausted = true))
        // A reload queued at 40 s is stale once playback has moved past it.
        assertTrue(VodRecoveryRules.staleReload(playing = true, currentPositionMs = 40_050, reloadPositionMs = 40_000))
        assertFalse(VodRecoveryRules.staleReload(playing = false, currentPositionMs = 90_000, reloadPositionMs = 40_000))
        // VOD resumes where it was, live at the live edge.
        assertEquals(42_000L, StreamRecoveryPolicy.resumePosition(false, 0, 42_000))
        assertEquals(0L, StreamRecoveryPolicy.resumePosition(true, 42_000, 42_000))
    }

    @Test
    fun vodRetriesStopAfterTheBudgetAndWaitOutTheCooldown() {
        val budget = VodRetryBudget()
        assertEquals(1_200L, budget.delayMs(0, 0))
        assertEquals(7_200L, budget.delayMs(5, 1_000))
        // The seventh attempt waits the 30 s cooldown first, and does not count while it waits.
        assertEquals(30_000L, budget.delayMs(6, 10_000))
        assertTrue(budget.inCooldown(6, 20_000))
        assertFalse(budget.inCooldown(6, 40_000))
        assertNull(budget.delayMs(9, 50_000))
        // Three minutes after the first failure nothing is granted any more.
        assertNull(budget.delayMs(7, 179_000))
        assertTrue(budget.expired(180_000))
    }

    @Test
    fun liveTransportSwitchesBetweenTsAndHls() {
        val ts = "http://127.0.0.1:8080/live/u/p/7.ts?token=1"
        val hls = "http://127.0.0.1:8080/live/u/p/7.m3u8?token=1"
        assertEquals(ts, NativeLiveTransport.primary(hls))
        assertEquals(hls, NativeLiveTransport.fallback(ts))
        assertEquals(ts, NativeLiveTransport.fallback(hls))
        // Films and unknown paths keep their URL.
        assertEquals("http://127.0.0.1/movie/u/p/3.mkv", NativeLiveTransport.primary("http://127.0.0.1/movie/u/p/3.mkv"))
        assertNull(NativeLiveTransport.fallback("http://127.0.0.1/movie/u/p/3.mkv"))
    }
}

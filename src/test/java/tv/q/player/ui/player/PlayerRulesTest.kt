package tv.q.player.ui.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.q.player.ui.nav.Dpad

/** The rules the player screen rests on: remote keys on the HUD, its auto-hide, seek, next-up and the multi-view grid. */
class PlayerRulesTest {

    @Test
    fun remoteKeysClimbTheHudLayersAndZapOnlyOnLive() {
        // Hidden: live zaps and opens the side list, VOD seeks and opens the transport.
        assertEquals(PlayerHudAct.ZapNext, PlayerHud.pad(PlayerHudStage.Hidden, Dpad.Down, live = true))
        assertEquals(PlayerHudAct.ZapPrev, PlayerHud.pad(PlayerHudStage.Hidden, Dpad.Up, live = true))
        assertEquals(PlayerHudAct.OpenSide, PlayerHud.pad(PlayerHudStage.Hidden, Dpad.Left, live = true))
        assertEquals(PlayerHudAct.SeekBack, PlayerHud.pad(PlayerHudStage.Hidden, Dpad.Left, live = false))
        assertEquals(PlayerHudAct.ShowTransport, PlayerHud.pad(PlayerHudStage.Hidden, Dpad.Down, live = false))
        // transport -> rail -> tools, and back up; Back hides from any layer.
        assertEquals(PlayerHudAct.ShowRail, PlayerHud.pad(PlayerHudStage.Transport, Dpad.Down, live = true))
        assertEquals(PlayerHudAct.ShowTools, PlayerHud.pad(PlayerHudStage.Rail, Dpad.Down, live = true))
        assertEquals(PlayerHudAct.Ignore, PlayerHud.pad(PlayerHudStage.Tools, Dpad.Down, live = true))
        assertEquals(PlayerHudAct.ShowRail, PlayerHud.pad(PlayerHudStage.Tools, Dpad.Up, live = true))
        assertEquals(PlayerHudAct.Hide, PlayerHud.pad(PlayerHudStage.Rail, Dpad.Back, live = false))
        // Live has a REC slot after the transport; VOD has none and tools differ.
        assertEquals(5, PlayerHud.recordIndex(live = true))
        assertNull(PlayerHud.recordIndex(live = false))
        assertEquals(listOf("recordings", "audio", "subs", "fit", "start"), PlayerHud.tools(live = false).map { it.id })
        assertEquals("vod", PlayerHud.tools(live = true, hasVod = true).last().id)
    }

    @Test
    fun overlayHidesAfterSixQuietSecondsUnlessTheRailOrMenuHoldsIt() {
        assertFalse(LiveOverlay.shouldHide(nowMs = 5_999, lastKeyAtMs = 0, railFocused = false, menuOpen = false))
        assertTrue(LiveOverlay.shouldHide(nowMs = 6_000, lastKeyAtMs = 0, railFocused = false, menuOpen = false))
        assertFalse(LiveOverlay.shouldHide(nowMs = 60_000, lastKeyAtMs = 0, railFocused = true, menuOpen = false))
        assertFalse(LiveOverlay.shouldHide(nowMs = 60_000, lastKeyAtMs = 0, railFocused = false, menuOpen = true))
    }

    @Test
    fun seekNudgesScansSpeedsUpWhileHeldAndLandsOnlyOnItsOwnRelease() {
        assertNull(PlayerSeek.delta(SeekKey.Left, live = true, blocked = false, stage = PlayerHudStage.Hidden, index = 0))
        assertEquals(-10_000L, PlayerSeek.delta(SeekKey.Left, false, false, PlayerHudStage.Hidden, 0))
        assertNull(PlayerSeek.delta(SeekKey.Left, false, false, PlayerHudStage.Rail, 0))
        assertEquals(30_000L, PlayerSeek.delta(SeekKey.Forward, false, false, PlayerHudStage.Rail, 0))

        // The first step is clamped to the media.
        val back = PlayerSeek.start(21, -10_000L, position = 4_000L, duration = 60_000L, now = 0L, sourceId = "m1")
        assertEquals(0L, back.targetMs)

        val fwd = PlayerSeek.start(22, 10_000L, position = 0L, duration = 600_000L, now = 0L, sourceId = "m1")
        assertEquals(10_000L, fwd.targetMs)
        // Before the repeat time only "held" changes; later steps grow 10 s -> 30 s -> 1 min -> 2 min.
        assertEquals(10_000L, PlayerSeek.advance(fwd, 100L).targetMs)
        assertEquals(20_000L, PlayerSeek.advance(fwd, 400L).targetMs)
        assertEquals(40_000L, PlayerSeek.advance(fwd, 1_500L).targetMs)
        assertEquals(70_000L, PlayerSeek.advance(fwd, 3_000L).targetMs)
        assertEquals(130_000L, PlayerSeek.advance(fwd, 6_000L).targetMs)
        assertEquals(600_000L, PlayerSeek.advance(fwd.copy(targetMs = 590_000L), 6_000L).targetMs)

        assertEquals(10_000L, PlayerSeek.releaseTarget(fwd, 22, cancelled = false, blocked = false, sourceId = "m1"))
        assertNull(PlayerSeek.releaseTarget(fwd, 22, cancelled = true, blocked = false, sourceId = "m1"))
        assertNull(PlayerSeek.releaseTarget(fwd, 21, cancelled = false, blocked = false, sourceId = "m1"))
        assertNull(PlayerSeek.releaseTarget(fwd, 22, cancelled = false, blocked = false, sourceId = "m2"))
    }

    @Test
    fun nextEpisodePromptShowsInTheLastTwelveSecondsOfLongEnoughMedia() {
        assertFalse(NextEpisode.shouldPrompt(positionMs = 47_999, durationMs = 60_000))
        assertTrue(NextEpisode.shouldPrompt(positionMs = 48_000, durationMs = 60_000))
        assertFalse(NextEpisode.shouldPrompt(positionMs = 60_000, durationMs = 60_000))
        assertFalse(NextEpisode.shouldPrompt(positionMs = 25_000, durationMs = 29_999))
    }

    @Test
    fun multiViewLaysFivePanesAroundAFeaturedMiddleRowAndMovesThroughIt() {
        val order = listOf(0, 1, 2, 3, 4)
        assertEquals(listOf(listOf(0, 1), listOf(4), listOf(2, 3)), MultiView.displayRows(order))
        assertEquals(listOf(3f, 4f, 3f), MultiView.rowWeights(5))
        assertEquals(listOf(listOf(0, 1), listOf(2)), MultiView.displayRows(listOf(0, 1, 2)))
        assertEquals(listOf(1f, 1f), MultiView.rowWeights(3))
        // Down from the top row goes through the middle pane, then to the bottom-left.
        assertEquals(4, MultiView.moveDisplayedPane(1, Dpad.Down, order))
        assertEquals(2, MultiView.moveDisplayedPane(4, Dpad.Down, order))
        assertEquals(1, MultiView.moveDisplayedPane(0, Dpad.Right, order))
        // With 3 panes, Down from the right column clamps into the single bottom pane.
        assertEquals(2, MultiView.moveDisplayedPane(1, Dpad.Down, listOf(0, 1, 2)))
        // "Move to large" swaps the pane into the featured (last) slot.
        assertEquals(listOf(2, 1, 0), MultiView.moveToLarge(listOf(0, 1, 2), 0))
        assertEquals(listOf(0, 1, 2, 3), MultiView.moveToLarge(listOf(0, 1, 2, 3), 0))
        assertEquals(listOf(3, 1, 0, 2), MultiView.paneOrder(listOf(3, 1, 1, 7), 4))
        val (w, h) = MultiView.featuredSize(1920f, 800f)
        assertEquals(800f, h, 0.01f)
        assertEquals(1422.2f, w, 0.1f)
        assertEquals(0, MultiView.clamp(1))
        assertEquals(4, MultiView.clamp(4))
    }
}

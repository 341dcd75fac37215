/*
 * Turns D-pad presses into PlayerHudAct values for the current PlayerHudStage, and holds the
 * transport and tools layout, the playback clock and the seek hop sizes. Nothing here keeps state:
 * the caller stores the stage, calls pad on each key and applies the returned act. Depth follows
 * the stage order Transport, Rail, Tools: Down goes one level deeper, Up goes one back, Back
 * hides, and Up from Transport also hides. PlayerSeek reads SKIP_MS, SCAN_MS and transportDelta,
 * so transport indexes 1 and 3 must stay Rewind and Fast forward.
 */
package tv.q.player.ui.player

import tv.q.player.ui.nav.Dpad

/**
 * Playback HUD policy: the bottom transport panel, the rail and the tools row, stacked in
 * that order and reached with D-pad Down/Up. Pure functions only, so the key handling can be
 * tested without a TV.
 */
object PlayerHud {

    /** The HUD starts hidden. */
    fun startsHidden(): Boolean = true

    /** Down from the hidden state does not open the history rail. */
    fun downOpensHistoryFromHidden(): Boolean = false

    /** Zapping channels does not reveal the HUD. */
    fun zapShowsHud(): Boolean = false

    /** Picture-in-picture is not offered. */
    fun offersPip(): Boolean = false

    // ── Transport ───────
    /** Index of the play/pause button in the transport. */
    const val PAUSE_INDEX = 2

    /** Previous · Rewind · Pause · Fast forward · Next. */
    const val TRANSPORT_COUNT = 5

    /** Transport captions, index for index with the transport buttons. The middle one shows
     *  "Play" while paused and "Pause" while playing. */
    fun transportCaps(paused: Boolean, live: Boolean): List<String> =
        listOf("Previous", "Rewind", if (paused) "Play" else "Pause", "Fast forward", "Next")

    /** Live adds the REC button at index 5. */
    fun transportCount(live: Boolean): Int = if (live) TRANSPORT_COUNT + 1 else TRANSPORT_COUNT

    /** The play/pause slot. */
    fun pauseIndex(live: Boolean): Int = PAUSE_INDEX

    /** The recording button; it exists only when live. */
    fun recordIndex(live: Boolean): Int? = if (live) PAUSE_INDEX + 3 else null
    /**
     * For VOD recordIndex is null, so no index matches; for live only index 5 matches, the extra
     * slot that transportCount adds.
     */
    fun isRecord(index: Int, live: Boolean): Boolean = index == recordIndex(live)

    /** Does this transport slot toggle play/pause? */
    fun transportIsPause(index: Int, live: Boolean = true): Boolean = index == pauseIndex(live)

    // ── Quick tools ────────
    /** Tool descriptors in render order. "From start" is VOD only; "Available on VOD" is live only
     *  and shown only when [hasVod]. */
    fun tools(live: Boolean, hasVod: Boolean = false): List<PlayerTool> = buildList {
        // Live without VOD yields 7 tools, from Channels to Fit / Fill, and live with VOD appends
        // Available on VOD as an eighth; VOD yields Recordings, Audio, Subtitles, Fit / Fill and
        // From start.
        if (live) add(PlayerTool("channels", "Channels"))
        if (live) add(PlayerTool("rec", "REC"))
        add(PlayerTool("recordings", "Recordings"))
        if (live) add(PlayerTool("multi", "Multi-view"))
        add(PlayerTool("audio", "Audio"))
        add(PlayerTool("subs", "Subtitles"))
        add(PlayerTool("fit", "Fit / Fill"))
        if (!live) add(PlayerTool("start", "From start"))
        if (live && hasVod) add(PlayerTool("vod", "Available on VOD"))
    }

    // ── Rail content ────────────────────────────────────────────
    /** Playback clock: "h:mm:ss" from one hour on, otherwise "m:ss". Negative input reads as zero. */
    fun clock(ms: Long): String {
        // Division truncates partial seconds before the clamp, so 1_999 ms reads as 0:01 and
        // -5_000 ms as 0:00.
        val s = (ms / 1000).coerceAtLeast(0)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Minutes and seconds pad to two digits, and the minutes pad only when an hour is shown:
        // 3_723_000 ms gives 1:02:03, and 65_000 ms gives 1:05.
        return if (h > 0) "$h:${m.toString().padStart(2, '0')}:${sec.toString().padStart(2, '0')}"
        else "$m:${sec.toString().padStart(2, '0')}"
    }

    /** Small seek hop on a VOD timeline. */
    const val SKIP_MS = 10_000L
    /** Rewind/fast-forward hop. */
    const val SCAN_MS = 30_000L

    /**
     * Signed seek for a transport slot, which PlayerSeek reads for Select: index 1 gives -30_000,
     * index 3 gives 30_000 and any other index gives 0.
     */
    fun transportDelta(index: Int, live: Boolean = true): Long =
        when (index) {
            1 -> -SCAN_MS // Rewind
            3 -> SCAN_MS // Fast forward
            else -> 0L // Previous, Pause and Next do not seek
        }

    // ── Input mapping
    fun pad(stage: PlayerHudStage, dpad: Dpad, live: Boolean): PlayerHudAct = when (stage) {
        // From Hidden, live uses Left for the side menu and Up/Down for zapping, while VOD seeks
        // on Left/Right and opens the transport on Ok, Up or Down.
        PlayerHudStage.Hidden -> when (dpad) {
            Dpad.Left ->
                // Live: Left opens the side menu and Right stays quiet.
                if (live) PlayerHudAct.OpenSide else PlayerHudAct.SeekBack
            Dpad.Right ->
                if (live) PlayerHudAct.Ignore else PlayerHudAct.SeekFwd
            Dpad.Ok -> PlayerHudAct.ShowTransport
            Dpad.Down -> if (live) PlayerHudAct.ZapNext else PlayerHudAct.ShowTransport
            Dpad.Up -> if (live) PlayerHudAct.ZapPrev else PlayerHudAct.ShowTransport
            Dpad.Back -> PlayerHudAct.Ignore
        }
        // Live ignores every key on the timeline.
        PlayerHudStage.Timeline -> if (live) PlayerHudAct.Ignore else when (dpad) {
            Dpad.Left -> PlayerHudAct.SeekBack
            Dpad.Right -> PlayerHudAct.SeekFwd
            // Ok and Down both leave the VOD timeline for the transport; Up and Back hide the HUD.
            Dpad.Ok, Dpad.Down -> PlayerHudAct.ShowTransport
            Dpad.Up, Dpad.Back -> PlayerHudAct.Hide
        }
        PlayerHudStage.Transport -> when (dpad) {
            Dpad.Left -> PlayerHudAct.TransportLeft
            Dpad.Right -> PlayerHudAct.TransportRight
            Dpad.Ok -> PlayerHudAct.TransportOk
            Dpad.Down -> PlayerHudAct.ShowRail
            Dpad.Up -> PlayerHudAct.Hide
            Dpad.Back -> PlayerHudAct.Hide
        }
        PlayerHudStage.Rail -> when (dpad) {
            Dpad.Left -> PlayerHudAct.RailLeft
            Dpad.Right -> PlayerHudAct.RailRight
            Dpad.Ok -> PlayerHudAct.RailOk
            Dpad.Down -> PlayerHudAct.ShowTools
            Dpad.Up -> PlayerHudAct.ShowTransport
            Dpad.Back -> PlayerHudAct.Hide
        }
        // Tools is the deepest stage, so Down yields Ignore and Up climbs back to the rail.
        PlayerHudStage.Tools -> when (dpad) {
            Dpad.Left -> PlayerHudAct.ToolsLeft
            Dpad.Right -> PlayerHudAct.ToolsRight
            Dpad.Ok -> PlayerHudAct.ToolsOk
            Dpad.Down -> PlayerHudAct.Ignore
            Dpad.Up -> PlayerHudAct.ShowRail
            Dpad.Back -> PlayerHudAct.Hide
        }
    }
}

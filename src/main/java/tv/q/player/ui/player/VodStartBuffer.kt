package tv.q.player.ui.player

/**
 * VOD start buffering. A picked vod is held until a real buffer cushion is in hand, but gives up
 * after a while so it never blocks indefinitely.
 */

object VodStartBuffer {

    /** Buffered-ahead depth required before starting. */
    const val ForPlaybackMs: Long = 8_000L

    /** Stop waiting and start anyway after this long held. */
    const val GiveUpMs: Long = 12_000L

    /** Buffered-ahead depth right now. */
    fun bufferedMs(positionMs: Long, bufferedPositionMs: Long): Long =
        (bufferedPositionMs - positionMs).coerceAtLeast(0L)

    /** Ready to start once [stateReady] (Player.STATE_READY) and the [bufferedMs] cushion exist. */
    fun readyToPlay(stateReady: Boolean, bufferedMs: Long): Boolean =
        stateReady && bufferedMs >= ForPlaybackMs

    /** True when we've waited long enough. */
    fun giveUp(elapsedMs: Long): Boolean = elapsedMs >= GiveUpMs

    /**
     * True when a vod must HOLD until ready. A live stream or a play from near the start
     * begins immediately; only a vod starting past 2s waits for the buffer.
     */
    fun holdPlay(live: Boolean, startMs: Long): Boolean = !live && startMs > 2_000L
}

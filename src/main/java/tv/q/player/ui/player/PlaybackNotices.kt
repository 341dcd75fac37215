/*
 * Maps player events to the next PlaybackNotice and supplies the card's text for each state.
 * Callers pass the current state back in. buffering keeps an outage state in place, while playing
 * clears any state once playback runs.
 */
package tv.q.player.ui.player

/** Pure policy for visible playback state transitions. */
object PlaybackNotices {
    /**
     * Connecting is hidden, so waiting at startup shows nothing; only interruptions after playback
     * has begun, and failures, reach the viewer.
     */
    fun visible(notice: PlaybackNotice): Boolean = notice != PlaybackNotice.None && notice != PlaybackNotice.Connecting

    fun buffering(current: PlaybackNotice, hasPlayed: Boolean): PlaybackNotice = when (current) {
        // Retry states outrank buffering: a buffer event during Reconnecting leaves it unchanged
        // until playing clears it.
        PlaybackNotice.Reconnecting, PlaybackNotice.Unavailable -> current
        else -> if (hasPlayed) PlaybackNotice.Buffering else PlaybackNotice.Connecting
    }

    /**
     * With canRetry false the result is Unavailable, which a later buffering call never replaces.
     */
    fun retry(canRetry: Boolean): PlaybackNotice = if (canRetry) PlaybackNotice.Reconnecting else PlaybackNotice.Unavailable

    /**
     * A pause (isPlaying false) keeps the current notice rather than clearing it.
     */
    fun playing(isPlaying: Boolean, current: PlaybackNotice): PlaybackNotice = if (isPlaying) PlaybackNotice.None else current

    fun title(notice: PlaybackNotice): String = when (notice) {
        PlaybackNotice.Connecting -> "Connecting…"
        PlaybackNotice.Buffering -> "Stream interrupted"
        PlaybackNotice.Reconnecting -> "Reconnecting…"
        PlaybackNotice.Unavailable -> "Stream unavailable"
        PlaybackNotice.None -> ""
    }

    fun detail(notice: PlaybackNotice): String = when (notice) {
        PlaybackNotice.Connecting -> "Waiting for the stream to start."
        PlaybackNotice.Buffering -> "Waiting for the connection to catch up."
        PlaybackNotice.Reconnecting -> "The connection was interrupted. Trying to resume automatically."
        PlaybackNotice.Unavailable -> "Unable to resume. Check your connection or try another channel. If it continues, contact your provider."
        PlaybackNotice.None -> ""
    }
}

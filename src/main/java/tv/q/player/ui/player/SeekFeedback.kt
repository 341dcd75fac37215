/*
 * Smooths the player's status after a seek: while a landing on the same source is younger than
 * GraceMs, transient Buffering or Connecting notices are hidden, and finished decides when the
 * landing is over.
 */
package tv.q.player.ui.player

/**
 * finished is true once the source changes, GraceMs elapses, or, after 300 ms, the player is
 * ready, playing or not meant to play, and within 2,000 ms of the target; e.g. target 60,000 with
 * shown 61,500 qualifies.
 */
object SeekFeedback {
    /** How long after a seek landing starts it may still be settling. */
    const val GraceMs = 8_000L

    /**
     * The notice to display while a landing settles: Buffering or
     * Connecting on the landed source within [GraceMs] show as None;
     * any other [original] passes through unchanged.
     */
    fun notice(
        original: PlaybackNotice,
        landing: SeekLanding?,
        sourceId: String,
        now: Long,
    ): PlaybackNotice {
        // Elapsed time must fall in 0 until 8,000: started at 10,000, now 17,999 settles, 18,000
        // does not; a negative gap or an empty sourceId never settles.
        val settling =
            landing != null &&
                sourceId.isNotEmpty() &&
                landing.sourceId == sourceId &&
                (now - landing.startedMs) in 0L..<GraceMs
        // Only the two transient notices are masked; everything else, including None, is returned
        // as is.
        return if (settling &&
            (original == PlaybackNotice.Buffering || original == PlaybackNotice.Connecting)
        ) {
            PlaybackNotice.None
        } else {
            original
        }
    }

    /** Has a landing closed? */
    fun finished(
        landing: SeekLanding,
        sourceId: String,
        now: Long,
        ready: Boolean,
        playing: Boolean,
        wantsPlayback: Boolean,
        shownPosition: Long,
    ): Boolean =
        sourceId != landing.sourceId ||
            now - landing.startedMs >= GraceMs ||
            // Readiness only counts once 300 ms have passed since the jump.
            now - landing.startedMs >= 300 &&
            ready &&
            (playing || !wantsPlayback) &&
            kotlin.math.abs(shownPosition - landing.targetMs) <= 2_000

    /** "Scanning back" / "Scanning forward" for a scan `delta`. */
    fun scanningTitle(delta: Long): String = if (delta < 0) "Scanning back" else "Scanning forward"
}

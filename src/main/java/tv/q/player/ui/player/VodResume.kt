/*
 * Chooses a VOD's start offset from an optional saved position and duration, restarting at zero
 * when the saved point is trivial or near the end.
 */
package tv.q.player.ui.player

/**
 * Start point — pure.
 *
 * Decides where a vod STARTS. PURE: the host hands us the saved position plus duration; the
 * policy lives here.
 *
 * Rule: fresh/finished → 0; saved → resume there. A near-start position (<=2s)
 * and a near-finished one (>=95% of duration) both restart at 0 — resuming a final few seconds is
 * never wanted.
 */

object VodResume {

    /**
     * @param savedMs saved position, or null if never played.
     * @param durationMs probe duration; 0 when unknown (then only the <=2s floor applies).
     * @param fromStart the user chose START-OVER explicitly — always 0 regardless of [savedMs].
     * @return where playback should start, in ms.
     */
    fun startMs(savedMs: Long?, durationMs: Long = 0L, fromStart: Boolean = false): Long {
        if (fromStart) return 0L
        val saved = savedMs ?: return 0L
        // Exactly 2,000 ms still counts as barely started.
        if (saved <= 2_000L) return 0L                                  // barely started → fresh
        // With a 100,000 ms duration the cutoff is 95,000 ms, so a save at 96,000 restarts from 0.
        if (durationMs > 0 && saved >= durationMs * 95 / 100) return 0L // finished → fresh
        return saved
    }
}

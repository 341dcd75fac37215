/*
 * Cycles the resize mode through Fit, Zoom, Fill and back to Fit; live streams start at Fit and
 * other streams at Fill.
 */
package tv.q.player.ui.player

/** Player resize mode transitions (0 fit, 3 fill, 4 zoom) and their panel label. */
object PlayerAspect {
    fun defaultResize(live: Boolean): Int = if (live) 0 else 3

    /**
     * Any unrecognised mode falls back to 0, so the cycle always recovers.
     */
    fun nextResize(current: Int): Int = when (current) {
        0 -> 4
        4 -> 3
        else -> 0
    }

    fun toolLabel(resize: Int): String = "Video: " + when (resize) {
        0 -> "Fit"
        4 -> "Zoom"
        else -> "Fill"
    }
}

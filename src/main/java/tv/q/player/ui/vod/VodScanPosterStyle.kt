/*
 * A fixed 72 by 108 dp scan poster, and whether it fits a mini row.
 */
package tv.q.player.ui.vod

/** Poster size used while scanning. */
object VodScanPosterStyle {
    const val widthDp = 72
    /**
     * fitsHeader holds for mini rows of 180 dp or more.
     */
    const val heightDp = 108

    /** Whether the poster height fits in a mini row with 72 dp to spare. */
    fun fitsHeader(miniRowHeightDp: Int): Boolean =
        heightDp <= (miniRowHeightDp - 72)
}

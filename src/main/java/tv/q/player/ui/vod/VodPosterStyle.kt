/*
 * Poster grid geometry, and how many columns fit beside the category list.
 */
package tv.q.player.ui.vod

/** Poster grid geometry in dp. */
object VodPosterStyle {
    const val widthDp = 86
    const val horizontalGapDp = 4
    const val horizontalPaddingDp = 8
    const val verticalGapDp = 12

    /** Largest column count, up to 10, whose cells fit; at least 1. */
    fun columns(screenWidthDp: Int, categoryWidthDp: Int): Int =
        (1..10).lastOrNull { fitsCell(screenWidthDp, categoryWidthDp, it) } ?: 1

    /**
     * For example, screen 960 and categories 200: 8 columns leave 708, which is at least 688; 9
     * leave 704, short of 774.
     */
    fun fitsCell(screenWidthDp: Int, categoryWidthDp: Int, columns: Int): Boolean =
        columns > 0 &&
            screenWidthDp - categoryWidthDp - 24 - (columns - 1) * horizontalGapDp >=
            columns * widthDp
}

package tv.q.player.ui.guide

import tv.q.player.ui.nav.NavPane

/**
 * Visual contract for a programme cell, kept out of the composable so the design rules are named
 * and testable.
 */
object EpgCellStyle {
    const val CornerRadiusDp: Int = 5

    const val NowLineWidthDp: Int = 1
    const val NowLineAlpha: Float = 0.55f

    const val HorizontalGapDp: Int = 2
    const val VerticalGapDp: Int = 2
    const val RowHeightDp: Int = 48

    /** Whether the category at [index] is highlighted while the categories pane is active. */
    fun categoryHighlighted(
        pane: NavPane,
        selectedIndex: Int,
        index: Int,
    ): Boolean = pane == NavPane.Categories && selectedIndex == index

    fun clipRows(): Boolean = true

    fun isSelectedChannel(
        playing: Boolean,
        gridActive: Boolean,
    ): Boolean = playing && gridActive

    fun isSelectedProgramme(
        playing: Boolean,
        onNow: Boolean,
        gridActive: Boolean = true,
    ): Boolean = playing && onNow && gridActive

    fun titleMaxLines(): Int = 1

    fun showTimeInCell(): Boolean = true
}

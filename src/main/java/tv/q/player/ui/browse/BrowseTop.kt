package tv.q.player.ui.browse

import androidx.compose.ui.unit.Dp

/** Layout settings for the top of the browse page. */
internal object BrowseTop {
    /** Height of the mini-preview row. */
    val miniRowHeight: Dp = getMiniPreviewHeight()

    /** Whether the FIND row sits above the mini preview. */
    fun findAboveMini(): Boolean = false

    /** Whether the home back label is shown. */
    fun showHomeBackLabel(): Boolean = false
}

/** Height of the mini preview, which sets the height of the top row. */
internal fun getMiniPreviewHeight(): Dp = MiniPreviewHeight

/*
 * Adjusts the guide cursor only while the categories pane has focus.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

object GuideCursor {
    fun reconcile(
        nav: NavState,
        previousCategoryId: String,
        categoryId: String,
        channelCount: Int,
        nowSlot: Int,
    ): NavState = when {
        nav.pane != NavPane.Categories -> nav
        // A category change resets to row 0 with the new nowSlot.
        previousCategoryId != categoryId -> nav.copy(itemIndex = 0, rowIndex = nowSlot)
        // With channels, itemIndex is clamped, e.g. 7 with 5 channels becomes 4.
        channelCount <= 0 -> nav
        else -> nav.copy(itemIndex = nav.itemIndex.coerceIn(0, channelCount - 1))
    }
}

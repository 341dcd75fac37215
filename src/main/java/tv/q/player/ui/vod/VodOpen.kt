/*
 * Entry focus for the VOD wall: the "ALL" category, index 0, categories pane.
 */
package tv.q.player.ui.vod

import tv.q.player.ui.nav.NavPane

/** Fixed initial focus when entering the VOD wall. */
object VodOpen {
    const val startCategoryId = "ALL"
    const val startCategoryIndex = 0
    val startPane = NavPane.Categories
}

/*
 * Holds the focused pane and per-zone indices, which all start at zero.
 */
package tv.q.player.ui.nav

data class NavState(
    val pane: NavPane,
    val hubIndex: Int = 0,
    val categoryIndex: Int = 0,
    val rowIndex: Int = 0,
    val itemIndex: Int = 0,
)

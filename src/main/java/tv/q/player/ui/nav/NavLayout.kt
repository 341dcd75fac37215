/*
 * Describes one browse screen for directional navigation: its kind and how many focus targets each
 * zone holds. Counts default to zero, the rail list defaults to empty and the content grid
 * defaults to six columns.
 */
package tv.q.player.ui.nav

data class NavLayout(
    val kind: Kind,
    /** Hub rail entries. */
    val hubCount: Int = 0,
    /** Category grid cells. */
    val categoryCount: Int = 0,
    /** Content grid cells. */
    val contentCount: Int = 0,
    /** Cells per content row, in order. */
    val railCounts: List<Int> = emptyList(),
    /** Content grid columns. */
    val gridColumns: Int = 6,
    /** Whether the mini-player is on screen. */
    val hasMini: Boolean = false,
    /** Scrollable guide-listings lines. */
    val listingsCount: Int = 0,
    /** Programme-time window chips. */
    val windowChipCount: Int = 0,
    /** Whether the guide has a Find chip. */
    val hasFind: Boolean = false,
) {
    enum class Kind { Home, Live, Guide, Movies, Player }
}

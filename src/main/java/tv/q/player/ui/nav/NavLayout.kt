/*
 * Describes one browse screen for directional navigation: its kind and how many focus targets each
 * zone holds. Counts default to zero, the row list defaults to none and the content grid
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
    val itemCount: Int = 0,
    /** Cells per content row, in order; when given, the content moves row by row. */
    val rowSizes: List<Int>? = null,
    /** Content grid columns. */
    val columns: Int = 6,
    /** Whether the mini-player is on screen. */
    val hasMini: Boolean = false,
    /** Scrollable guide-listings lines. */
    val listingsCount: Int = 0,
    /** Programme-time window chips. */
    val windowChipCount: Int = 0,
    /** Whether the guide has a Find chip. */
    val hasFind: Boolean = false,
    /** Up/Down step a whole row of [columns] cells; false makes the content a flat list. */
    val grid: Boolean = true,
    /** Moves run on past an end: across grid rows, and from a list's last item to its first. */
    val wrap: Boolean = false,
    /** The screen moves focus inside the content itself (through the frame's onDpad). */
    val contentDriven: Boolean = false,
    /** Left/Right in a player list jump this many items; 0 leaves them unused. */
    val pageSize: Int = 0,
) {
    enum class Kind { Home, Live, Guide, Movies, Player }
}

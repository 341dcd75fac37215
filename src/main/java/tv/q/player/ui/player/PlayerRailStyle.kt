/*
 * Rail, details and transport button sizes in dp, plus two rules keyed by row-kind strings that
 * must match exactly. Index 3 on a "recent" row gives "HISTORY 03", and index 123 gives "HISTORY
 * 123".
 */
package tv.q.player.ui.player

/** Rail sizes: 152x100dp tiles plus the details panels and transport button diameters. */
object PlayerRailStyle {
    const val TileWidthDp = 152
    const val TileHeightDp = 100
    val RecentArtHeightDp: Int get() = 40
    const val RecentBadgeHeightDp = 16
    const val DetailsHeightDp = 44
    const val GuideDetailsHeightDp = 54
    const val PauseDiameterDp = 50
    const val SkipDiameterDp = 40
    /** Only guide rows show the kicker. */
    fun showKicker(kind: String): Boolean = kind == "guide"
    /** Recent rows carry a "HISTORY nn" badge; other kinds have none. */
    fun badge(kind: String, index: Int): String = if (kind == "recent") "HISTORY ${index.toString().padStart(2, '0')}" else ""
}

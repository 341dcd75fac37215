/*
 * Holds header art size in dp and whether a live logo shows.
 */
package tv.q.player.ui.home

internal data class HomeHeaderArtSpec(
    val widthDp: Int,
    val heightDp: Int,
    val liveLogo: Boolean,
)

/*
 * Fixed dp sizes for episode artwork rows, plus a letterbox flag.
 */
package tv.q.player.ui.vod

internal object EpisodeArtworkStyle {
    const val Letterbox = false
    const val ArtworkWidthDp = 148
    const val RowHeightDp = 94
    const val InnerPaddingDp = 6
}

/*
 * Holds one constant fit switch; false means tiles letterbox.
 */
package tv.q.player.ui.home

/**
 * Fit rule for live channel tiles: crop the art when [cropNotLetterbox] is true,
 * letterbox it otherwise.
 */
object LiveTileArt {
    const val cropNotLetterbox = false
}

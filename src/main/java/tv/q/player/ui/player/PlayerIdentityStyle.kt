/*
 * Fixed sizes in dp for the channel logo block; nothing here computes them.
 */
package tv.q.player.ui.player

/** Channel identity block: a letterboxed logo in a 44dp box with a 12dp gap below. */
object PlayerIdentityStyle {
    const val Letterbox = true
    const val LogoDp = 44
    const val GapDp = 12
}

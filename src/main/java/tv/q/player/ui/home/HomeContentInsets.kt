/*
 * The end inset is wider than the start inset.
 */
package tv.q.player.ui.home

/** Horizontal insets of the home content, in dp. */
object HomeContentInsets {
    const val StartDp = 16
    const val EndDp = 48
}

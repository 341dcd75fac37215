/*
 * Picks the back-navigation target name from whether the menu is open.
 */
package tv.q.player.ui.recordings

object RecordingsNav {
    /** Back target for recordings: menu when open, else home. */
    fun backTarget(menuOpen: Boolean): String = if (menuOpen) "menu" else "home"
}

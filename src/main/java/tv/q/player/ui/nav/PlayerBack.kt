package tv.q.player.ui.nav

/**
 * Back-stack behavior when leaving the player.
 *
 *  - `popsCaller` — player back pops the route back to whatever opened it.
 *  - `remountsBrowse` — leaving the player does not remount the browse pane.
 *  - `shouldMuteOnLeave` — leaving the player does not mute it.
 */
object PlayerBack {

    /** A live stream opened from the home route opens the guide on back. */
    fun opensGuide(live: Boolean, callerRoute: String?): Boolean = live && callerRoute == "home"

    /** Episode back returns to the owning series' folder. */
    fun toSeriesFolder(kind: String): Boolean = kind == "EPISODE"

    /** Back-stack: popping the player lands on the caller. */
    fun popsCaller(): Boolean = true

    /** The caller's browse pane is not remounted when you leave. */
    fun remountsBrowse(): Boolean = false

    /** The player is not muted on leave. */
    fun shouldMuteOnLeave(): Boolean = false
}

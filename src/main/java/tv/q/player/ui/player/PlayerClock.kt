/*
 * Shows the clock only when it is enabled and pip is false.
 */
package tv.q.player.ui.player

object PlayerClock {
    fun visible(enabled: Boolean, pip: Boolean): Boolean = enabled && !pip
}

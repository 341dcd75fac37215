/*
 * Gates features on the unlocked flag, while multi-view with one screen, or fewer, stays free.
 */
package tv.q.player.account

object PremiumFeatures {
    fun catalogue(unlocked: Boolean): Boolean = unlocked
    fun addServer(unlocked: Boolean): Boolean = unlocked
    fun multiView(screens: Int, unlocked: Boolean): Boolean =
        screens <= 1 || unlocked
    fun restoreFavourites(unlocked: Boolean): Boolean = unlocked
}

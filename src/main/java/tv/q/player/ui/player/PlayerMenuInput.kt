package tv.q.player.ui.player

/** Key ownership while the side menu or search is open. */
object PlayerMenuInput {
    /** The menu overlay owns the remote while open. */
    fun overlayOwnsKeys(menuOpen: Boolean): Boolean = menuOpen

    /** The search bar owns the remote while open. */
    fun searchOwnsKeys(searchOpen: Boolean): Boolean = searchOpen
}

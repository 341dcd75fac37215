package tv.q.player.ui.nav

/**
 * Pure back-button decisions for the browse and home screens.
 */
object BackPolicy {

    /** Browse: every Back press is consumed on screen. */
    fun browseConsumes(
        overlayOpen: Boolean,
        imeOpen: Boolean,
        findPane: Boolean,
        findQuery: Boolean,
    ): Boolean = true

    /**
     * Home: the key is swallowed while an overlay, the IME, the find pane or a
     * find query is open, and falls through otherwise.
     */
    fun homeConsumes(
        overlayOpen: Boolean,
        imeOpen: Boolean,
        findPane: Boolean,
        findQuery: Boolean,
    ): Boolean = overlayOpen || imeOpen || findPane || findQuery

    /**
     * Confirm-exit opens when no overlay is showing.
     */
    fun confirmExit(overlayOpen: Boolean): Boolean = !overlayOpen

}

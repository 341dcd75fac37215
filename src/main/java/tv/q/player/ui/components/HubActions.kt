/*
 * Runs hubs that act at once instead of opening a screen.
 */
package tv.q.player.ui.components

object HubActions {
    /**
     * Only ExitApp is consumed, after calling onExit, so it returns true; every other hub returns
     * false.
     */
    fun dispatch(hub: Hub, onExit: () -> Unit): Boolean {
        return when (hub) {
            Hub.ExitApp -> {
                onExit()
                true
            }
            else -> false
        }
    }
}

/*
 * Works out the home screen's Back handling and scroll targets from the navigation state.
 */
package tv.q.player.ui.home

import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

internal object HomeBack {
    /**
     * Back from Content moves to Hub, keeping the third state component and zeroing the rest; in
     * any other pane it returns null.
     */
    fun toHub(state: NavState): NavState? =
        state.takeIf { it.pane == NavPane.Content }?.copy(NavPane.Hub, 0, state.component3(), 0, 0)

    /** Held Back key repeats are consumed. */
    fun consumesRepeat(key: Dpad, repeats: Int, keyDown: Boolean): Boolean =
        keyDown && key == Dpad.Back && repeats > 0

    fun scrollTarget(pane: NavPane, rowIndex: Int, railCount: Int): Int? = if (railCount <= 0) {
        null
    } else {
        when (pane) {
            NavPane.Hub -> 0
            // Clamps the row to a real rail, so row 7 with 5 rails scrolls to rail 4.
            NavPane.Content -> rowIndex.coerceIn(0, railCount - 1)
            else -> null
        }
    }
}

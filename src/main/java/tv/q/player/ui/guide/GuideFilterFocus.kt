/*
 * Moves D-pad focus into and out of the guide's filter row; a null result leaves the key to other
 * handling.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

object GuideFilterFocus {
    data class Move(val nav: NavState, val filters: Boolean)

    fun move(filters: Boolean, nav: NavState, key: Dpad, count: Int): Move? {
        if (!filters) {
            // Down from Mini or Left from Categories enters the filters and keeps the rest of the
            // nav state.
            if ((nav.pane == NavPane.Mini && key == Dpad.Down) || (nav.pane == NavPane.Categories && key == Dpad.Left))
                return Move(nav.copy(pane = NavPane.Mini), true)
            return null
        }
        val target = when (key) {
            Dpad.Left -> NavPane.Find
            Dpad.Right, Dpad.Back, Dpad.Down -> if (count > 0) NavPane.Categories else NavPane.Content
            Dpad.Up -> NavPane.Mini
            Dpad.Ok -> return null
        }
        /**
         * Keeps categoryIndex inside the category list, falling to 0 when count is 0.
         */
        val categoryIndex = nav.categoryIndex.coerceIn(0, (count - 1).coerceAtLeast(0))
        return Move(nav.copy(pane = target, categoryIndex = categoryIndex), false)
    }
}

/*
 * Turns an item index into a navigation update that moves focus to the content pane at a fixed
 * row.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.MutableState
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

internal class NavRowSelect(
    private val row: Int,
    private val nav: MutableState<NavState>,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // copy keeps every other NavState field unchanged.
        setHomeNav(nav, homeNav(nav).copy(pane = NavPane.Content, rowIndex = row, itemIndex = index))
    }
}

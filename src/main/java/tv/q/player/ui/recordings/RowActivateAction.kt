/*
 * Handles activating a recordings row by first focusing it in the content pane, then playing it,
 * opening its menu, or doing nothing.
 */
package tv.q.player.ui.recordings

import androidx.compose.runtime.MutableState
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

private class RowActivateAction(
    private val index: Int,
    private val heading: Boolean,
    private val row: RecordingsRow,
    private val nav: MutableState<NavState>,
    private val onPlay: (PlayArgs) -> Unit,
    private val menuRow: MutableState<RecordingsRow?>,
    private val menuIndex: MutableState<Int>,
    private val menuTitle: MutableState<String>,
    private val menu: MutableState<List<TvMenuItem>>,
) : () -> Unit {
    override fun invoke() {
        // Select the row first.
        setNav(nav, getNav(nav).copy(pane = NavPane.Content, index = index))
        // Headings and note or empty rows only take focus; nothing is played and no menu opens.
        if (heading || row.kind == "note" || row.kind == "empty") return
        // Kinds that RecordingsDesk.canPlay accepts play at once; any other kind goes to openMenu
        // with the four shared menu states and the row.
        if (RecordingsDesk.canPlay(row.kind)) {
            playRow(onPlay, row)
        } else {
            openMenu(menuRow, menuIndex, menuTitle, menu, row)
        }
    }
}

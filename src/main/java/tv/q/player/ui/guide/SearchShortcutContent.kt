/*
 * Draws the search shortcut, which is marked selected while the Find pane is open and ignores
 * clicks during a category move.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.search.SearchShortcut

internal class SearchShortcutContent(
    private val categoryMoveBlocked: Boolean,
    private val onSearch: () -> Unit,
    private val navState: MutableState<NavState>,
) : @Composable () -> Unit {

    /**
     * Reading navState.value here makes the shortcut recompose whenever the pane changes.
     * categoryMoveBlocked keeps the value it was given at construction.
     */
    @Composable
    override fun invoke() {
        SearchShortcut(
            highlighted = navState.value.pane == NavPane.Find,
            // Search is ignored while a category move is in progress.
            onOpen = { if (!categoryMoveBlocked) onSearch() },
        )
    }
}

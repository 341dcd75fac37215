/*
 * Renders the home rail at a lazy-list index through RailBlock, passing it the rail, values from
 * the UI state and the play, VOD, series and hub callbacks. Focus comes from nav: a row counts as
 * focused only while the Content pane is active and rowIndex equals its index. The last two
 * handlers open a confirmation menu by writing a title, mode, start index and two entries into the
 * shared MutableState holders.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import tv.q.player.ui.components.Hub
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

internal class ItemsIndexedContent(
    private val items: List<HomeRail>,
    private val onPlay: (PlayArgs) -> Unit,
    private val onVod: (String) -> Unit,
    private val onSeries: (String) -> Unit,
    private val onHub: (Hub) -> Unit,
    private val ui: State<HomeUi>,
    private val nav: MutableState<NavState>,
    private val menuTitle: MutableState<String>,
    private val menuMode: MutableState<String>,
    private val menuIndex: MutableState<Int>,
    private val menu: MutableState<List<TvMenuItem>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val rail = items[i]
        // Item index is -1 for every row that isn't focused; with pane Content, rowIndex 2 and
        // itemIndex 4, row 2 gets 4 and all other rows get -1. The row-select handler is
        // remembered per index and keeps the nav holder it captured.
        RailBlock(
            rail,
            ui.value.continueArtworkFallbacks,
            ui.value.favouriteNowById,
            remember(i) { NavRowSelect(i, nav) },
            nav.value.pane == NavPane.Content && nav.value.rowIndex == i,
            if (nav.value.pane == NavPane.Content && nav.value.rowIndex == i) nav.value.itemIndex else -1,
            remember(onPlay) { ChannelPlayAction(onPlay) },
            remember(onPlay) { ContinuePlayAction(onPlay) },
            onVod,
            onSeries,
            remember(onHub) { OpenMoviesHub(onHub) },
            remember(onHub) { OpenSeriesHub(onHub) },
            remember {
                {
                    // These menu lambdas are remembered without keys, so they keep the holders
                    // captured on first composition.
                    menuTitle.value = "Live now"
                    menuMode.value = "clear-live"
                    // Each opening resets the selection to 0, the "ok" entry.
                    menuIndex.value = 0
                    menu.value =
                        listOf(
                            TvMenuItem("ok", "Clear watched history"),
                            TvMenuItem("cancel", "Cancel"),
                        )
                }
            },
            remember {
                {
                    menuTitle.value = "Continue watching"
                    // Same steps as the live menu, with its own mode value and entry text.
                    menuMode.value = "clear-continue"
                    menuIndex.value = 0
                    menu.value =
                        listOf(
                            TvMenuItem("ok", "Clear continue watching"),
                            TvMenuItem("cancel", "Cancel"),
                        )
                }
            },
        )
    }
}

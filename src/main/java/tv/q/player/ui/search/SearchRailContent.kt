/*
 * Renders one search rail for a lazy-list slot. It reads the rail and the bundle's programme
 * channels, and takes the row and item selection from the shared navigation state. It then passes
 * them to SearchRailBlock with click handlers that are remembered, so recomposition reuses them
 * while their keys are unchanged.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import tv.q.player.data.model.VodItem
import tv.q.player.data.repo.QRepository
import tv.q.player.ui.nav.NavPane

class SearchRailContent(
    private val items: List<SearchRail>,
    private val r: QRepository.SearchBundle,
    private val nav: MutableState<SearchNavState>,
    private val q: MutableState<String>,
    private val vm: SearchViewModel,
    private val onPlay: (String) -> Unit,
    private val onVod: (String) -> Unit,
    private val onSeries: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rail = items[index]
        val programmeChannels = r.programmeChannels
        // A row is selected only when focus is in the content pane and its rowIndex equals this
        // rail's index; with rowIndex 2, rail 2 gets the nav itemIndex.
        val rowSelected = nav.value.pane == NavPane.Content && nav.value.rowIndex == index
        // -1 means no item is highlighted, as for rail 3 when rowIndex is 2.
        val selectedItemIndex = if (rowSelected) {
            nav.value.itemIndex
        } else {
            -1
        }
        val onSelect = remember(nav, index) { SearchNavSelect(index, nav) }
        val onQuery = remember(q) { SearchQueryUpdate(q) }
        val onPlayRef = remember(vm, q, onPlay) { SearchPlayRef(vm, onPlay, q) }
        val onPlayItem = remember(vm, onPlay) { SearchPlayItem(vm, onPlay) }
        // Saves the query through the view model before opening the item by id; q.value is read at
        // click time, so the latest text is stored.
        val onVodR = remember(vm, q, onVod) {
            { it: VodItem ->
                vm.rememberQuery(q.value)
                onVod(it.id)
            }
        }
        // Same as the VOD handler, but opens the series screen.
        val onSeriesR = remember(vm, q, onSeries) {
            { it: VodItem ->
                vm.rememberQuery(q.value)
                onSeries(it.id)
            }
        }
        SearchRailBlock(
            rail = rail,
            programmeChannels = programmeChannels,
            onSelect = onSelect,
            rowSelected = rowSelected,
            selectedItemIndex = selectedItemIndex,
            onQuery = onQuery,
            onPlayRef = onPlayRef,
            onPlayItem = onPlayItem,
            onVod = onVodR,
            onSeries = onSeriesR,
        )
    }
}

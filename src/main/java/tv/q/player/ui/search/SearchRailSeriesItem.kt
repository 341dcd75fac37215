/*
 * Renders the series at index i as a NavPoster, which is focused only when the row is active and i
 * equals itemIndex.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.NavPoster

class SearchRailSeriesItem(
    private val items: List<VodItem>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onSeriesItem: (VodItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // For example, with rowActive true and itemIndex 0, only the first poster is focused, and
        // with rowActive false none are.
        NavPoster(
            title = item.name,
            meta = item.year,
            url = item.poster,
            focused = rowActive && i == itemIndex,
            onClick = remember(onSelectItem, i, onSeriesItem, item) {
                {
                    // The lambda is kept across recompositions until a key changes, and the
                    // selection is recorded before onSeriesItem runs.
                    onSelectItem(i)
                    onSeriesItem(item)
                }
            },
        )
    }
}

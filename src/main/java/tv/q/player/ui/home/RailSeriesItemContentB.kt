/*
 * Draws one series poster cell for a lazy rail, given a cell index. It shows the item's name, year
 * and poster. A click records the index through onSelectItem before handing the item to onSeries.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.VodItem

internal class RailSeriesItemContentB(
    private val items: List<VodItem>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onSeries: (VodItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // An index outside items throws here, so the cell count must equal items.size.
        val item = items[i]
        val isFocused = rowActive && i == itemIndex
        NavPoster(
            title = item.name, meta = item.year, url = item.poster,
            onClick = { onSelectItem(i); onSeries(item) }, focused = isFocused, width = 96.dp,
        )
    }
}

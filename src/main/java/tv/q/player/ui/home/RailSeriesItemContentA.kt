/*
 * Draws one series poster cell for a lazy rail, given a cell index. The title, year and poster
 * come from that item. Clicking first reports the index and then opens the series.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.VodItem

internal class RailSeriesItemContentA(
    private val items: List<VodItem>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onSeries: (VodItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // The cell is highlighted only when the rail is active and i is the selected index: with
        // itemIndex 2, only i = 2 lights up, and none do while rowActive is false.
        val isFocused = rowActive && i == itemIndex
        NavPoster(
            title = item.name, meta = item.year, url = item.poster,
            onClick = { onSelectItem(i); onSeries(item) }, focused = isFocused, width = 96.dp,
        )
    }
}

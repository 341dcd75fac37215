/*
 * Draws one VOD poster cell for a lazy rail, given a cell index. A click calls onSelectItem with
 * the index before onVod, so the selected position is updated before the item opens.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.VodItem

internal class RailVodItemContent(
    private val items: List<VodItem>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onVod: (VodItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        // At most one cell per rail is forced active, and none at all while rowActive is false.
        val isFocused = rowActive && i == itemIndex
        NavPoster(
            title = item.name, meta = item.year, url = item.poster,
            onClick = { onSelectItem(i); onVod(item) }, focused = isFocused, width = 96.dp,
        )
    }
}

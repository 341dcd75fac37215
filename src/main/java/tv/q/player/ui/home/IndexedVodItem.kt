/*
 * Renders the VodItem at one list position as a poster, active when its row is active and the
 * position equals itemIndex.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import tv.q.player.data.model.VodItem

internal class IndexedVodItem(private val items: List<Any>, private val rowActive: Boolean, private val itemIndex: Int, private val onSelectItem: (Int) -> Unit, private val onVod: (VodItem) -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast throws if that entry is not a VodItem.
        val item = items[index] as VodItem
        val name = item.name
        val year = item.year
        val poster = item.poster
        val width = 96.dp
        val active = rowActive && index == itemIndex
        // remember keeps the same click lambda across recompositions while these four keys are
        // unchanged.
        val onClick: () -> Unit = remember(onSelectItem, index, onVod, item) {
            {
                onSelectItem(index)
                onVod(item)
            }
        }
        NavPoster(name, year, poster, onClick, active, width)
    }
}

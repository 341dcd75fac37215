/*
 * Draws one continue-watching cell for a lazy rail, given a cell index. It shows the item's title
 * with the fixed "Resume" label and marks the poster as in progress, filled by the item's
 * fraction. A click reports the index, then resumes the item.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import tv.q.player.data.model.ContinueItem
import tv.q.player.ui.player.WatchMark

internal class RailContinueItemContent(
    private val items: List<ContinueItem>,
    private val artworkFallbacks: Map<String, List<String>>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onContinue: (ContinueItem) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val isFocused = rowActive && i == itemIndex
        NavPoster(
            title = item.title, meta = "Resume", url = item.artwork,
            onClick = { onSelectItem(i); onContinue(item) },
            focused = isFocused, width = 96.dp,
            mark = WatchMark.InProgress, progress = item.fraction,
            artworkFallbacks = artworkFallbacks[item.itemId].orEmpty(),
        )
    }
}

/*
 * Draws a "Clear history" action poster after the Continue rail's items; clicking selects its slot
 * and then calls onClearContinueHistory.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class ClearContinueHistoryItem(private val rowActive: Boolean, private val itemIndex: Int, private val rail: HomeRail, private val onSelectItem: (Int) -> Unit, private val onClearContinueHistory: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val width = 96.dp
        // The action sits one past the last item, so with 5 entries it is active at itemIndex 5.
        val active = rowActive && itemIndex == (rail as HomeRail.Continue).items.size
        val onClick: () -> Unit = {
            (rail as HomeRail.Continue).items.size.let { index ->
                onSelectItem(index)
                onClearContinueHistory()
            }
        }
        NavPoster("Clear history", "Resume list only", null, onClick, active, width, isAction = true)
    }
}

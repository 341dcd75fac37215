/*
 * Draws a landscape "Clear history" action after the LiveNow rail's channels; clicking selects its
 * slot, then calls onClearLiveHistory.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class ClearLiveHistoryItem(private val rowActive: Boolean, private val itemIndex: Int, private val rail: HomeRail, private val onSelectItem: (Int) -> Unit, private val onClearLiveHistory: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val width = 178.dp
        // Its slot is one past the last item, so with 8 channels it is active at itemIndex 8.
        val active = rowActive && itemIndex == (rail as HomeRail.LiveNow).items.size
        val onClick: () -> Unit = {
            (rail as HomeRail.LiveNow).items.size.let { index ->
                onSelectItem(index)
                onClearLiveHistory()
            }
        }
        NavLandscape("Clear history", "Watched channels only", null, onClick, active, isChannel = false, isAction = true, width = width)
    }
}

/*
 * Suspends until the grid's layout first shows a chosen item at a chosen index, returning that
 * layout snapshot.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * Wait until the LazyGrid has composed [index] with stable key [targetId] inside the viewport,
 * and return the layout info in which it became visible.
 */
internal suspend fun awaitGridItemVisible(
    gridState: LazyGridState,
    index: Int,
    targetId: String,
): LazyGridLayoutInfo {
    // snapshotFlow emits a new layoutInfo whenever the grid's observed state changes, and first
    // stops collecting at the first match; both index and key must agree, so the same title at
    // another position does not count, and the call suspends until cancelled if it never appears.
    return snapshotFlow { gridState.layoutInfo }.first { info ->
        info.visibleItemsInfo.any { it.index == index && it.key == targetId }
    }
}

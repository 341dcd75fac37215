/*
 * Renders one list item as a CinemaLine with a "Play" badge and reports its index to onPick when
 * clicked.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CinemaPlayItem(
    private val items: List<RecordingsRow>,
    private val zone: Int,
    private val index: Int,
    private val onPick: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Both must match: with zone 2 and index 3, only item 3 is highlighted, and with any other
        // zone no Play item is.
        val selected = zone == 2 && index == i
        CinemaLine(row = row, selected = selected, badge = "Play", onClick = { onPick(i) })
    }
}

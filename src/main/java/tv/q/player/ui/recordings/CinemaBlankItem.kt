/*
 * Renders one list item as a CinemaLine with an empty badge and reports its index to onPick when
 * clicked.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CinemaBlankItem(
    private val items: List<RecordingsRow>,
    private val zone: Int,
    private val index: Int,
    private val onPick: (Int) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val row = items[i]
        // Blank items are highlighted only in zone 3, so with zone 2 and index 3 no blank item is
        // selected.
        val selected = zone == 3 && index == i
        CinemaLine(row = row, selected = selected, badge = "", onClick = { onPick(i) })
    }
}

/*
 * Renders one row of a lazy list, looking the row up by position and drawing it with CinemaLine. A
 * row counts as selected only when the captured zone is 1 and its position equals the captured
 * index. Its click handler always reports zone 1 and that position through onPick.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class CinemaLayoutItemContent(
    private val `$items`: List<RecordingsRow>,
    private val `$zone`: Int,
    private val `$index`: Int,
    private val `$onPick`: (zone:Int, idx:Int) -> Unit,
) : @Composable LazyItemScope.(@ParameterName(name = "index") Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // index must lie within items' bounds; List indexing throws otherwise.
        val row = `$items`[index]
        // Zone 1 is the list these items belong to
        val isSelected = `$zone` == 1 && `$index` == index
        // Keying remember on onPick and index keeps the same click object across recompositions
        // and builds a new one only when either changes.
        val onClick = remember(`$onPick`, index) { CinemaLayoutPickFirst(`$onPick`, index) }
        CinemaLine(
            row = row,
            selected = isSelected,
            areaLabel = "",
            onClick = onClick
        )
    }
}

/*
 * Renders one string entry of a rail as a rounded highlight box holding its label, marked selected
 * only when its row is active and the entry's index equals the chosen column.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens

private class SearchRailItemContent(
  private val items: List<String>,
  private val rowActive: Boolean,
  private val itemIndex: Int,
  private val onSelectItem: (Int) -> Unit,
  private val onHistory: (String) -> Unit,
  private val tokens: QTokens,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable override operator fun invoke(scope: LazyItemScope, i: Int) {
    val s = items[i]
    NavHighlightBox(
      false,
      selected = rowActive && i == itemIndex,
      onClick = remember(onSelectItem, i, onHistory, s) {
        // Remembered against the callbacks, index and text, so recomposition reuses the same click
        // object until one of them changes.
        SearchRailClick(onSelectItem, i, onHistory, s)
      },
      cornerRadius = 24.dp,
      content = { SearchRailLabel(tokens, s) },
    )
  }
}

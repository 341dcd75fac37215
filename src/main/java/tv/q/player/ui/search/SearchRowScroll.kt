/*
 * Animates the column to the selected row only when navigation is in the content pane, no touch
 * scroll is under way and rails exist; runCatching swallows any failure, cancellation included.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

internal suspend fun scrollToSelectedRow(
  fingerScroll: Boolean,
  rails: List<SearchRail>,
  nav: MutableState<NavState>,
  columnState: LazyListState,
) {
  if (fingerScroll || nav.value.pane != NavPane.Content || rails.isEmpty()) return
  runCatching { columnState.animateScrollToItem(nav.value.rowIndex) }
}

/*
 * Selecting item i sets the content pane, this rail's row and column i in one state copy, so
 * observers see a single change.
 */
package tv.q.player.ui.search

import androidx.compose.runtime.MutableState
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

private class SearchNavSelect(
  private val row: Int,
  private val nav: MutableState<NavState>,
) : (Int) -> Unit {
  override fun invoke(i: Int) {
    nav.value = nav.value.copy(pane = NavPane.Content, rowIndex = row, colIndex = i)
  }
}

/*
 * Writes each edited query text straight into the shared query state.
 */
package tv.q.player.ui.search

import androidx.compose.runtime.MutableState

private class SearchQueryChange(private val q: MutableState<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    q.value = value
  }
}

/*
 * Adapts an (index, programme) key function to the index-only key a lazy list asks for, by
 * fetching the programme first.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Programme

private class ProgrammeRailItemKey(
  private val key: (Int, Programme) -> Any,
  private val items: List<Programme>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}

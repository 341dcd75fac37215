/*
 * Indexing the list makes an out-of-range index throw instead of quietly yielding the shared null
 * type for every programme.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Programme

// Default content type: every item shares the same (null) type.
private class ProgrammeRailItemType(private val items: List<Programme>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    items[i]
    return null
  }
}

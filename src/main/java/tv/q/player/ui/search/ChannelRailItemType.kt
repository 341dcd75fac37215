/*
 * Indexing the list makes an out-of-range index throw instead of quietly yielding the shared null
 * type.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Channel

// Default content type: every item shares the same (null) type.
private class ChannelRailItemType(private val items: List<Channel>) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    items[i]
    return null
  }
}

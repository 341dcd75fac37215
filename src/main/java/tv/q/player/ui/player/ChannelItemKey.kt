/*
 * Turns an index-and-entry key function into an index-only key lookup by reading items at that
 * index.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

// Resolves the channel rail's item key by index.
internal class ChannelItemKey(
  private val key: (Int, Pair<String, Channel?>) -> Any,
  private val items: List<Pair<String, Channel?>>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}

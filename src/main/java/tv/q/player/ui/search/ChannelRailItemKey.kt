/*
 * Adapts an (index, channel) key function to the index-only key a lazy list asks for, by fetching
 * the channel first.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Channel

private class ChannelRailItemKey(
  private val key: (Int, Channel) -> Any,
  private val items: List<Channel>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}

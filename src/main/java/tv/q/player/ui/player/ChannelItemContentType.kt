/*
 * Gives every in-range rail index a null content type; an out-of-range index throws from the list
 * access.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

// Channel rail items share the default (null) content type.
internal class ChannelItemContentType(
  private val items: List<Pair<String, Channel?>>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    items[i]
    return null
  }
}

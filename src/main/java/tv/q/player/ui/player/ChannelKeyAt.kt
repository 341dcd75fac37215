/*
 * Turns a per-channel key function into an index-based one by looking up items[it]. An index out
 * of range throws.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

internal class ChannelKeyAt(
    private val key: (item: Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    override operator fun invoke(it: Int): Any =
        key(items[it])
}

/*
 * Maps a row index to its key via the key function and that channel.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Channel

public class ChannelIndexListKey(
    private val key: (index: Int, item: Channel) -> Any,
    private val items: List<Channel>,
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}

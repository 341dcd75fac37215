/*
 * Yields a content type per list index; every index yields null.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Channel

public class ChannelIndexListContentType(
    private val items: List<Channel>,
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? = items[p1]?.run { null }
}

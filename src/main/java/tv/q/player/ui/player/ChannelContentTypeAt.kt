/*
 * Turns a per-channel content-type function into an index-based one by looking up items[it]. The
 * result may be null, as with ChannelNoneFn.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

internal class ChannelContentTypeAt(
    private val contentType: (item: Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override operator fun invoke(it: Int): Any? =
        contentType(items[it])
}

/*
 * Returns null for every channel, giving all channels one shared content type.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

internal object ChannelNoneFn : (Channel) -> Any? {
    override operator fun invoke(it: Channel): Any? = null
}

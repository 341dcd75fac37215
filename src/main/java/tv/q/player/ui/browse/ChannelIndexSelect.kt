/*
 * Click handler that passes the captured channel to callback.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Channel

internal class ChannelIndexSelect(
    private val callback: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override operator fun invoke() {
        callback(channel)
    }
}

/*
 * Click handler that passes the captured channel to onPlay.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Channel

internal class ChannelIndexPlay(
    private val onPlay: (Channel) -> Unit,
    private val channel: Channel,
) : () -> Unit {
    override operator fun invoke() {
        onPlay(channel)
    }
}

/*
 * Click handler for one Channel: it reports its index as selected before passing the channel to
 * onChannel.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel

internal class ChannelClick(private val onSelectItem: (Int) -> Unit,
    private val index: Int,
    private val onChannel: (Channel) -> Unit,
    private val channel: Channel) : () -> Unit {
    override fun invoke() {
        onSelectItem(index)
        onChannel(channel)
    }
}

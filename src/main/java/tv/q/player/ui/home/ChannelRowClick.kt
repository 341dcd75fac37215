/*
 * Like ChannelClick, it selects this index first and then passes the channel to onChannel.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel

internal class ChannelRowClick(private val onSelectItem: (Int) -> Unit,
    private val index: Int,
    private val onChannel: (Channel) -> Unit,
    private val channel: Channel) : () -> Unit {
    override fun invoke() {
        onSelectItem(index)
        onChannel(channel)
    }
}

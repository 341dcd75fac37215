/*
 * Click action for a channel result that selects index i first, then passes the channel to
 * onChannel.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Channel

internal class SearchRailChannelAction(
    private val onSelectItem: (Int) -> Unit,
    private val i: Int,
    private val onChannel: (Channel) -> Unit,
    private val channel: Channel,
) : Function0<Unit> {
    override operator fun invoke() {
        onSelectItem(i)
        onChannel(channel)
    }
}

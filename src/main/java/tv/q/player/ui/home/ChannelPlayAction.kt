/*
 * Plays a channel by converting it with toPlay and passing the resulting PlayArgs to onPlay.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.ui.browse.toPlay
import tv.q.player.ui.nav.PlayArgs

internal class ChannelPlayAction(
    private val onPlay: (PlayArgs) -> Unit,
) : (Channel) -> Unit {
    override fun invoke(it: Channel) = onPlay(it.toPlay())
}

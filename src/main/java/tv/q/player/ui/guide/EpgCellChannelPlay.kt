/*
 * Binds one channel to the play callback, giving a no-argument handler that plays it.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel

private class EpgCellChannelPlay(
    private val onPlayChannel: (Channel) -> Unit,
    private val ch: Channel,
) : () -> Unit {
    override fun invoke() {
        onPlayChannel(ch)
    }
}

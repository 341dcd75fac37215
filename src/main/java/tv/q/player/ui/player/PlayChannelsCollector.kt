/*
 * Stores each emitted channel list twice: in the view model's channels field, and through copy in
 * its UI state, leaving the other state fields unchanged.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

/** Collector that writes the play channel list. */
class PlayChannelsCollector(private val viewModel: PlayerViewModel) :
    kotlinx.coroutines.flow.FlowCollector<List<Channel>> {
    override suspend fun emit(e: List<Channel>) {
        viewModel.channels = e
        viewModel._ui.value = viewModel._ui.value.copy(neighbors = e)
    }
}

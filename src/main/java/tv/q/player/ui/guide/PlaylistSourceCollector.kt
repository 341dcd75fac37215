/*
 * Switches the guide to each newly emitted playlist: a changed id stops pending grid loading,
 * points the hold at the new source and clears the grid, window and held channels.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

/**
 * Collects the selected live playlist flow and resets source scoped guide state.
 */
internal class PlaylistSourceCollector(
    private val viewModel: GuideViewModel,
) : FlowCollector<Playlist?> {
    override suspend fun emit(value: Playlist?) {
        // A repeated id, including null after null, changes nothing.
        if (viewModel.sourceId == value?.id) return
        viewModel.sourceId = value?.id
        // Invalidate and cancel before switching the hold slot so the
        // previous source cannot publish into the new one.
        viewModel.gridLoader.invalidate()
        viewModel.prefetchJob?.cancel()
        viewModel.hold.selectPlaylist(viewModel.sourceId)
        // New source: drop the old timeline rows and held channels.
        viewModel._grid.value = emptyMap()
        viewModel.gridWindow = null
        viewModel.heldChannels.value = emptyList()
    }
}

/*
 * Turns a flow of optional playlists into a flow of connection counts; every collect re-collects
 * the source through PlayerViewModelSpecialMap3Collector, which does the mapping.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

class PlayerViewModelSpecialMap3(
    private val source: Flow<Playlist?>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(
            PlayerViewModelSpecialMap3Collector(collector),
        )
    }
}

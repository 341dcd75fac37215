/*
 * Maps each incoming playlist to its maxConnections and forwards that number downstream.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

class PlayerViewModelSpecialMap3Collector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Playlist?> {
    override suspend fun emit(value: Playlist?) {
        // A null playlist, or a null maxConnections, becomes 1.
        collector.emit(
            value?.maxConnections ?: 1,
        )
    }
}

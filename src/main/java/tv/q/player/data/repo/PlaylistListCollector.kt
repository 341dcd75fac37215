/*
 * Converts each emitted entity list element by element with toModel, keeping order and size, so an
 * empty list passes through as an empty list.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Playlist

class PlaylistListCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<Playlist>>
) : kotlinx.coroutines.flow.FlowCollector<List<PlaylistEntity>> {
    override suspend fun emit(value: List<PlaylistEntity>) {
        collector.emit(value.map { it.toModel() })
    }
}

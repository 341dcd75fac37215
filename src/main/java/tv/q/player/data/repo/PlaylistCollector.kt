/*
 * Converts each emitted entity to a model and forwards null unchanged, so an absent playlist still
 * reaches the downstream collector.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Playlist

class PlaylistCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Playlist?>
) : kotlinx.coroutines.flow.FlowCollector<PlaylistEntity?> {
    override suspend fun emit(value: PlaylistEntity?) {
        collector.emit(value?.toModel())
    }
}

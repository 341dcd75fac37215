/*
 * Emits true downstream for each playlist list that holds at least one XTREAM or M3U playlist, and
 * false otherwise.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.PlaylistType

class HasM3uOrXtreamCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<Playlist>> {
    override suspend fun emit(value: List<Playlist>) {
        downstream.emit(
            value.any {
                it.type == PlaylistType.XTREAM || it.type == PlaylistType.M3U
            },
        )
    }
}

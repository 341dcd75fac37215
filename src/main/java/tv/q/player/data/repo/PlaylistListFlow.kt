/*
 * Exposes a stream of playlist entity lists as model lists, and every collect starts a fresh
 * collection of the source through a PlaylistListCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Playlist

class PlaylistListFlow(
    private val source: Flow<List<PlaylistEntity>>
) : Flow<List<Playlist>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<Playlist>>) {
        source.collect(PlaylistListCollector(collector))
    }
}

/*
 * Maps a stream of a possibly absent playlist entity to a model stream, collecting the source
 * again for every collector through PlaylistCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Playlist

class PlaylistFlow(
    private val source: Flow<PlaylistEntity?>
) : Flow<Playlist?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Playlist?>) {
        source.collect(PlaylistCollector(collector))
    }
}

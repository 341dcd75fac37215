/*
 * Feeds the collector up to limit catalog channels of a playlist, converted with toModel, or one
 * empty list without a playlist.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

class HomeChannelsTransform(
    private val repo: QRepository,
    private val limit: Int,
) {
    suspend fun invoke(collector: FlowCollector<List<Channel>>, p: Playlist?) {
        val out: Flow<List<Channel>> =
            if (p == null) flowOf(emptyList())
            else repo.catalog.observeChannelsLimited(p.id, limit).map { list -> list.map { it.toModel() } }
        // Each list from out is forwarded as is; invoke returns only when out completes.
        collector.emitAll(out)
    }
}

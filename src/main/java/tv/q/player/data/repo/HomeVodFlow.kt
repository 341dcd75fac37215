/*
 * Wraps an entity flow so each collection attaches a fresh HomeVodMapCollector, yielding VodItem
 * lists instead of entities.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem

/** Maps each visible-home entity snapshot to models under one cache key. */
internal class HomeVodFlow(
    private val upstream: Flow<List<VodEntity>>,
    private val repo: QRepository,
    private val pl: Playlist,
    private val kind: String,
) : Flow<List<VodItem>> {

    /**
     * Nothing runs until collect is called, and each call starts its own upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<List<VodItem>>) =
        upstream.collect(HomeVodMapCollector(collector, repo, pl, kind))
}

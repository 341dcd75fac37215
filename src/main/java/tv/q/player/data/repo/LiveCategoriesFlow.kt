/*
 * Turns a stream of stored category rows into live categories for one playlist by handing each
 * upstream emission to LiveCategoriesMapCollector, which maps it and passes its result downstream.
 * emitLiveCategories feeds a collector the LIVE categories of a playlist, taken from the catalog
 * and mapped against that playlist.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Playlist

internal class LiveCategoriesFlow(
    private val upstream: Flow<List<CategoryEntity>>,
    private val repository: QRepository,
    private val playlist: Playlist,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) =
        upstream.collect(LiveCategoriesMapCollector(collector, repository, playlist))
}

internal fun QRepository.mapLiveCategories(upstream: Flow<List<CategoryEntity>>, playlist: Playlist): Flow<List<Category>> =
    LiveCategoriesFlow(upstream, this, playlist)

/** liveCategories: LIVE categories of the playlist; without one the cached live categories are cleared. */
internal suspend fun QRepository.emitLiveCategories(
    collector: FlowCollector<List<Category>>,
    scope: Playlist?,
) {
    // With a playlist, emissions follow the catalog flow until it completes.
    collector.emitAll(
        scope?.let { playlist ->
            val categories = catalog.observeCategories(playlist.id, "LIVE")
            mapLiveCategories(categories, playlist)
        } ?: run {
            // With no playlist, the cached lastLiveCats and lastLiveCatsPlaylist are reset before
            // a single empty list is emitted.
            lastLiveCats = emptyList()
            lastLiveCatsPlaylist = null
            flowOf(emptyList())
        },
    )
}

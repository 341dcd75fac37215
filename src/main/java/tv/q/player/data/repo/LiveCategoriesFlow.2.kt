/*
 * Feeds a collector the LIVE category names of a playlist, taken from the catalog and mapped
 * against that playlist.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.model.Playlist

/** liveCategories: LIVE categories of the playlist; without one the cached live categories are cleared. */
internal suspend fun QRepository.emitLiveCategories(
    collector: FlowCollector<List<String>>,
    scope: Playlist?,
) {
    // With a playlist, emissions follow the catalog flow until it completes.
    collector.emitAll(
        scope?.let { playlist ->
            val categories = catalog.observeCategories(playlist.id, "LIVE")
            categories.mapLiveCategories(playlist)
        } ?: run {
            // With no playlist, the cached lastLiveCats and lastLiveCatsPlaylist are reset before
            // a single empty list is emitted.
            lastLiveCats = emptyList()
            lastLiveCatsPlaylist = null
            flowOf(emptyList())
        },
    )
}

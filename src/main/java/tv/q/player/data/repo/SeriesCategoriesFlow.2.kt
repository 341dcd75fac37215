/*
 * Turns a playlist into a stream of its series categories as models, passing every category list
 * the catalog emits on to the caller's collector for as long as that source runs.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.q.player.data.model.Playlist

internal class SeriesCategoriesFlow(
    private val repository: QRepository
) {
    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<List<Any?>>,
        playlist: Playlist?
    ) {
        val source: Flow<List<Any?>> = if (playlist == null) {
            // With no playlist, the collector gets one empty list and the call then returns.
            flowOf(emptyList())
        } else {
            repository.catalog.observeCategories(playlist.id, "SERIES")
                .map { categories -> categories.map { it.toModel() } }
        }
        collector.emitAll(source)
    }
}

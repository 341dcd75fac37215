/*
 * Wraps a flow of stored category rows so that each emission reaches the collector as mapped
 * models, with no hold or per-playlist state. emitMovieCategories feeds a collector the MOVIE
 * categories of a playlist from the catalog.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Playlist

internal class MovieCategoriesFlow(
    private val upstream: Flow<List<CategoryEntity>>,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) =
        upstream.collect(MovieCategoriesMapCollector(collector))
}

internal fun Flow<List<CategoryEntity>>.mapMovieCategories(): Flow<List<Category>> = MovieCategoriesFlow(this)

/** movieCategories: MOVIE categories of the playlist, or an empty list without one. */
internal suspend fun QRepository.emitMovieCategories(
    collector: FlowCollector<List<Category>>,
    scope: Playlist?,
) {
    // Unlike the live lane, no cached state is cleared here when the playlist is null.
    collector.emitAll(
        scope?.let { playlist ->
            catalog.observeCategories(playlist.id, "MOVIE")
                .mapMovieCategories()
        } ?: flowOf(emptyList()),
    )
}

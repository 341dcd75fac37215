/*
 * Feeds a collector the MOVIE category names of a playlist from the catalog.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.model.Playlist

/** movieCategories: MOVIE categories of the playlist, or an empty list without one. */
internal suspend fun QRepository.emitMovieCategories(
    collector: FlowCollector<List<String>>,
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

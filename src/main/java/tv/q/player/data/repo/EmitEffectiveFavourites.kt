/*
 * Feeds a collector with favourite channel lists that are recomputed whenever the catalog's
 * personal favourite channels or the library's favourites change, each latest pair being reduced
 * through effectiveFavouriteChannels.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel

/** Emits the effective favourite channels, or nothing when the requested group is outside the scope. */
suspend fun FlowCollector<List<Channel>>.emitEffectiveFavourites(
    repository: QRepository,
    requestScope: LibraryScope,
    scope: LibraryScope,
    group: String?,
    individualOnly: Boolean
) {
    // A group outside scope.tvCategoryIds yields a single empty list and completes. The playlist
    // id comes from requestScope while categories come from scope; the rows are the playlist's
    // channels, which effectiveFavouriteChannels narrows to the favourites and favourite groups.
    emitAll(
        if (group != null && group !in scope.tvCategoryIds) flowOf(emptyList()) else combine(
            repository.catalog.observeAllChannels(requestScope.playlistId),
            repository.library.observeFavourites()
        ) { list, favourites ->
            effectiveFavouriteChannels(list, favourites, individualOnly, scope, group)
        }
    )
}

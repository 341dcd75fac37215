/*
 * Builds a flow of the visible favourite channels for a library scope. The visible favourite
 * category ids are recomputed whenever the live categories, the hidden ids or the parental setting
 * change. FavouriteChannelsFlow truncates each upstream channel list to its first limit entries.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Channel

internal fun QRepository.favouriteChannelsFlow(
    scope: LibraryScope,
    group: String,
    individualOnly: Boolean,
) =
    if (scope.playlistId.isEmpty()) {
        flowOf(emptyList())
    } else {
        combine(
            catalog.observeCategories(scope.playlistId, "LIVE"),
            hiddenCategoryIds,
            settings.parentalEnabled,
        ) { categories, hidden, parentalEnabled ->
            scope.visibleFavouriteCategoryIds(categories, hidden, parentalEnabled)
        }.distinctUntilChanged()
            .transformLatest(favouriteChannelTransform(group, this, scope, individualOnly))
            .visibleChannels(keepOrder = true)
    }

/** The scope's TV category ids that are real, not hidden and, with parental control on, not adult. */
private fun LibraryScope.visibleFavouriteCategoryIds(
    categories: List<CategoryEntity>,
    hidden: Set<String>,
    parentalEnabled: Boolean,
): List<String> = effectiveFavouriteCategories(categories, hidden, parentalEnabled, this).tvCategoryIds

/** An empty group stands for all of the scope's favourites. */
private fun favouriteChannelTransform(
    group: String,
    repository: QRepository,
    scope: LibraryScope,
    individualOnly: Boolean,
): suspend FlowCollector<List<Channel>>.(List<String>) -> Unit = { visibleIds ->
    emitEffectiveFavourites(repository, scope, scope.copy(tvCategoryIds = visibleIds), group.ifEmpty { null }, individualOnly)
}

class FavouriteChannelsFlow(
    private val upstream: Flow<List<Channel>>,
    private val limit: Int,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // Negative limits clamp to 0, giving empty lists instead of take throwing.
        upstream.collect { list -> collector.emit(list.take(limit.coerceAtLeast(0))) }
    }
}

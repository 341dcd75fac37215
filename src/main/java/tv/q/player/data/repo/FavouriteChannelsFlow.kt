/*
 * Builds a flow of the visible favourite channels for a library scope. The visible favourite
 * category ids are recomputed whenever the live categories, the hidden ids or the parental setting
 * change.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.data.library.LibraryScope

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
            .visibleChannels()
    }

/*
 * Builds the home screen's VOD favourite actions on top of QRepository. The current scope is read
 * from the first value of the repository's library scope flow. Favourite reads and writes go by
 * entry id, and writes use the profile id stored on the entry itself.
 */
@file:JvmName("HomeVodFavouriteRepositoryKt")

package tv.q.player.ui.home

import kotlinx.coroutines.flow.first
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository

fun homeVodFavouriteActions(repo: QRepository): HomeVodFavouriteActions =
    HomeVodFavouriteActions(
        currentScope = {
            val scope = repo.libraryScope.first()
            HomeFavouriteScope(scope.playlistId, scope.profileId)
        },
        read = { entry -> repo.isVodFavourite(entry.id) },
        write = { entry, favourite ->
            val kind = when (entry.kind) {
                HomeVodKind.Movie -> MediaKind.MOVIE
                HomeVodKind.Series -> MediaKind.SERIES
            }
            repo.setFavourite(entry.id, kind, favourite, entry.scope.profileId)
        },
    )

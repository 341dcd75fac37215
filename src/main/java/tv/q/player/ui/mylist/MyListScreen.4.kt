/*
 * Rebuilds the id list of one My List row after a move and pairs it with the library scope read at
 * the start. Each settings and repository flow is read once with first(), and the row's favourites
 * are filtered through MyListContent or MyListPolicy. Policy and scope are checked before the
 * reads and again after them.
 */
package tv.q.player.ui.mylist

import kotlinx.coroutines.flow.first
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult

// Reads back the move session: checks the library scope and the category and parental
// settings, then collects the ids of the session's row. Returns null when the policy or
// scope no longer match the session.
internal suspend fun readbackMove(
    repository: QRepository,
    store: SettingsStore,
    session: MyListMoveSession,
): MyListReadback? {
    val policy = readbackMovePolicy(repository, store)
    // Only the environment's first three entries and its entries at indices 8 to 12 are compared;
    // a 13-entry environment gives eight entries, and any mismatch drops the readback.
    if (policy != session.environment.take(3) + session.environment.drop(8).take(5)) return null
    val scope: LibraryScope = repository.libraryScope.first()
    // Both playlist and profile must match the snapshot, so playlistId below also equals the
    // scope's playlist.
    if (scope.playlistId != session.snapshot.playlistId || scope.profileId != session.snapshot.profileId) return null
    val hidden: Set<String> = repository.hiddenCategoryIds.first()
    val parental: Boolean = store.parentalEnabled.first()
    val liveCategories: List<Category> = repository.liveCategories.first()
    val movieCategories: List<Category> = repository.movieCategories.first()
    val seriesCategories: List<Category> = repository.seriesCategories.first()
    val playlistId = session.snapshot.playlistId
    // Row 0 is live channels, 1 is favourite TV categories, 2 is movies, and every other value
    // falls through to series.
    val ids: List<String> = when (session.row) {
        0 -> MyListContent.tv(
            repository.observeLiveChannels("FAV").first(),
            playlistId,
            hidden,
            parental,
        ).map { it.id }
        1 -> {
            val categories: List<Category> = liveCategories +
                    movieCategories +
                    seriesCategories
            // With parental control off the adult set stays empty, so no category is removed
            // because of its name.
            val adult: Set<String> = if (parental) categories.filter { it.name.looksAdult(null) }
                .mapTo(HashSet()) { it.id }
            else emptySet()
            val visibleCategoryIds: HashSet<String> =
                MyListPolicy.categories(categories, playlistId, hidden, adult, search = false)
                    .mapTo(HashSet()) { it.id }
            // A favourite category is kept only if it belongs to this playlist, is LIVE, passes
            // the visibility policy and is listed in the scope's TV categories.
            repository.favouriteTvCategories.first()
                .filter {
                    it.playlistId == playlistId &&
                            it.kind == MediaKind.LIVE &&
                            it.id in visibleCategoryIds &&
                            it.id in scope.tvCategoryIds
                }
                .map { it.id }
        }
        2 -> MyListContent.vod(
            repository.observeVod("MOVIE", "FAV").first(),
            playlistId,
            MediaKind.MOVIE,
            movieCategories,
            hidden,
            parental,
        ).map { it.id }
        else -> MyListContent.vod(
            repository.observeVod("SERIES", "FAV").first(),
            playlistId,
            MediaKind.SERIES,
            seriesCategories,
            hidden,
            parental,
        ).map { it.id }
    }
    val result: MyListReadback = MyListReadback(ids, scope)
    // The readback only counts if the policy and the library scope are unchanged since the start.
    return result.takeIf { readbackMovePolicy(repository, store) == policy &&
        repository.libraryScope.first() == scope }
}

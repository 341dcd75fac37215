/*
 * Collects the ids of matching category entities into a set, then filters the scope's own id list
 * against it, so the scope's order is kept and ids absent from the list are dropped.
 */
package tv.q.player.data.repo

import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.local.CategoryEntity

/** Narrows the scope's TV categories to real, non-excluded categories of its playlist, optionally hiding adult ones. */
fun effectiveFavouriteCategories(
    list: List<CategoryEntity>,
    excluded: Set<String>,
    hideAdult: Boolean,
    scope: LibraryScope
): LibraryScope {
    // Adult detection looks only at the category name, passing null as the second argument.
    val kept = list.filter {
        it.playlistId == scope.playlistId &&
            LibraryPolicy.realCategory(it.id) &&
            it.id !in excluded &&
            !(hideAdult && looksAdult(it.name, null))
    }.mapTo(HashSet()) { it.id }
    return scope.copy(tvCategoryIds = scope.tvCategoryIds.filter { it in kept })
}

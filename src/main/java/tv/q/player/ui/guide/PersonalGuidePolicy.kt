/*
 * Builds the personal guide's category bar from live categories in the active playlist and picks a
 * valid selection key, falling back to favourites.
 */
package tv.q.player.ui.guide

import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind

/** Validates the guide's per-TV category bar against the active live shelf. */
object PersonalGuidePolicy {
    const val Favourites = "FAV"

    fun group(id: String) = "FAVCAT:$id"

    fun categories(
        scope: LibraryScope,
        rows: List<Category>,
        excluded: Set<String> = emptySet(),
    ): List<Category> {
        val ranked = rows
            .filter {
                it.playlistId == scope.playlistId &&
                    it.kind == MediaKind.LIVE &&
                    LibraryPolicy.realCategory(it.id) &&
                    it.id !in excluded
            }
            .associateBy { it.id }
        // Order follows scope.tvCategoryIds with duplicates dropped and ids that failed the filter
        // skipped, so tvCategoryIds [b, a, b, x] with rows a and b gives [b, a].
        return scope.tvCategoryIds
            .distinct()
            .mapNotNull { ranked[it] }
    }

    fun category(requested: String, groups: List<Category>): String =
        if (requested == Favourites || groups.any { group(it.id) == requested }) {
            requested
        } else {
            Favourites
        }

    fun retain(
        requested: String,
        groups: List<Category>,
        groupsReady: Boolean,
    ): String =
        when {
            requested == Favourites -> requested
            groups.any { group(it.id) == requested } -> requested
            // While groups are not ready, an unconfirmed group key is kept instead of being reset
            // to favourites, and only this case differs from category.
            !groupsReady && requested.startsWith("FAVCAT:") -> requested
            else -> Favourites
        }

    /**
     * categoryId is not compared, so origins differing only in category are owned by the same
     * scope.
     */
    fun owns(origin: PersonalGuideOrigin, scope: LibraryScope): Boolean =
        origin.playlistId == scope.playlistId &&
            origin.profileId == scope.profileId
}

/*
 * Applies a finished selection to a LibraryScope and returns a copy; only the ids the caller
 * passes as represented are changed.
 */
package tv.q.player.data.library

object BulkSelectionPolicy {
    fun groups(scope: LibraryScope, represented: List<String>, selected: Set<String>): LibraryScope {
        val managed = represented.toSet()
        val kept = selected.intersect(managed)
        // Represented groups that are not selected are removed, and the rest keep their order.
        val result = scope.tvCategoryIds
            .filterNot { it in managed && it !in kept }
            .toMutableList()
        val known = result.toHashSet()
        // Newly selected groups are appended in represented order; for example, scope [a,b],
        // represented [b,c] and selected {c} give [a,c].
        represented.distinct()
            .filter { it in kept && it !in known }
            .forEach(result::add)
        return scope.copy(tvCategoryIds = result)
    }

    fun channels(
        scope: LibraryScope,
        represented: Map<String, String>,
        selected: Set<String>,
    ): LibraryScope {
        val excluded = scope.excludedTvIds.toMutableSet()
        val enabled = scope.tvCategoryIds.toHashSet()
        // A channel is excluded only when it is unselected and its category is enabled; otherwise
        // it leaves the exclusion set.
        represented.forEach { (id, categoryId) ->
            if (id !in selected && categoryId in enabled) excluded += id else excluded -= id
        }
        return scope.copy(excludedTvIds = excluded)
    }
}

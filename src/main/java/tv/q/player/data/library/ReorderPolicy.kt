/*
 * Applies a reorder to a LibraryScope: changed picks the id list a ReorderLane maps to and
 * rewrites it through reconcile, returning null unless the scope still equals the expected one.
 */
package tv.q.player.data.library

object ReorderPolicy {
    /**
     * True only for two duplicate-free lists of equal size holding the same ids, possibly in
     * another order.
     */
    fun permutation(before: List<String>, after: List<String>): Boolean =
        before.size == after.size && before.toSet().size == before.size &&
            after.toSet().size == after.size && before.toSet() == after.toSet()

    /**
     * Fills the positions of stored ids that are also visible with the visible ids in visible
     * order, then appends visible ids that were not stored; e.g. stored a,b,c,d and visible c,a
     * give c,b,a,d.
     */
    fun reconcile(stored: List<String>, visible: List<String>): List<String> {
        val movedIds = visible.distinct()
        val movedSet = movedIds.toSet()
        val storedSet = stored.toSet()
        val movedQueue = movedIds.filter { it in storedSet }.iterator()
        val rewritten = stored.distinct().map { id ->
            if (id in movedSet) movedQueue.next() else id
        }.toMutableList()
        rewritten += movedIds.filter { it !in storedSet }
        return rewritten
    }

    /**
     * Both TV lanes write tvOrder; the guide lane also sets guideCategoryManual.
     */
    fun changed(expected: LibraryScope, current: LibraryScope, lane: ReorderLane, ids: List<String>): LibraryScope? {
        if (current != expected) return null
        return when (lane) {
            ReorderLane.FavouriteTv,
            ReorderLane.IndividualFavouriteTv -> current.copy(tvOrder = reconcile(current.tvOrder, ids))
            ReorderLane.FavouriteMovies -> current.copy(movieOrder = reconcile(current.movieOrder, ids))
            ReorderLane.FavouriteSeries -> current.copy(seriesOrder = reconcile(current.seriesOrder, ids))
            ReorderLane.FavouriteTvGroups -> current.copy(tvCategoryIds = reconcile(current.tvCategoryIds, ids))
            ReorderLane.GuideCategories -> current.copy(guideCategoryOrder = reconcile(current.guideCategoryOrder, ids), guideCategoryManual = true)
        }
    }
}

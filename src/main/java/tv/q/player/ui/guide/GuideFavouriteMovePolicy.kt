/*
 * Gates, previews and confirms a reorder of favourite channels in the guide. canStart decides
 * whether a move may begin, preview shows rows in a pending order, and verified checks the saved
 * outcome against the request afterwards.
 */
package tv.q.player.ui.guide

import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderPolicy
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.model.Channel

object GuideFavouriteMovePolicy {
    /**
     * Needs the FAV category, a library bound to the same non-blank playlist and profile, at least
     * two unique ids, and the target among them.
     */
    fun canStart(category: String, library: LibraryScope?, playlistId: String?, profileId: String, ids: List<String>, target: String): Boolean =
        category == "FAV" && !playlistId.isNullOrBlank() && profileId.isNotBlank() && library?.playlistId == playlistId && library?.profileId == profileId &&
            ids.size > 1 && ids.distinct().size == ids.size && target in ids

    fun preview(rows: List<Channel>, order: List<String>?): List<Channel> {
        if (order == null) return rows
        val rank = order.withIndex().associate { (index, id) -> id to index }
        // Rows absent from order sort last in their original order, so order [b,a] with rows a,b,c
        // gives b,a,c.
        return rows.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
    }

    fun verified(
        result: ReorderResult,
        before: LibraryScope,
        after: LibraryScope,
        requested: List<String>,
        actual: List<String>,
    ): Boolean = result in setOf(ReorderResult.Saved, ReorderResult.Unchanged) &&
        actual == requested && after == ReorderPolicy.changed(before, before, ReorderLane.FavouriteTv, requested)
}

/*
 * Pure functions that read and edit per-playlist, per-profile library settings: the order of
 * movies and series, id membership lists, and which live channels are shown. A LibraryState holds
 * LibraryScope values keyed by playlist and profile id; scope reads one or builds a default, and
 * update replaces it. Orders work by mapping each id in a manual list to its index and sorting by
 * that rank, with unranked items last in their input order because sortedBy is stable.
 */
package tv.q.player.data.library

import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

object LibraryPolicy {

    fun vodOrder(
        scope: LibraryScope,
        rows: List<VodItem>,
        kind: MediaKind,
    ): List<VodItem> {
        // Only movies and series carry a manual order; any other kind yields an empty list.
        if (kind != MediaKind.MOVIE && kind != MediaKind.SERIES) return emptyList()
        val manual = if (kind == MediaKind.MOVIE) scope.movieOrder else scope.seriesOrder
        // distinct keeps each id's first position, so a repeated id ranks by where it first
        // appears.
        val rank = manual.distinct().withIndex().associate { (index, id) -> id to index }
        return rows
            .filter { it.playlistId == scope.playlistId && it.kind == kind }
            .distinctBy { it.id }
            .sortedBy { rank[it.id] ?: Int.MAX_VALUE }
    }

    fun moveVod(
        scope: LibraryScope,
        rows: List<VodItem>,
        id: String,
        kind: MediaKind,
        delta: Int,
    ): LibraryScope? {
        val current = vodOrder(scope, rows, kind).map { it.id }
        val moved = move(current, id, delta)
        // Null means nothing changed, such as an unknown id or a move past either end.
        if (moved == current) return null
        return if (kind == MediaKind.MOVIE) {
            // The moved list goes first and the stored order is appended, so stored ids without a
            // current row survive at the end; for example, moved [b, a] with stored [a, c] becomes
            // [b, a, c].
            scope.copy(movieOrder = (moved + scope.movieOrder).distinct())
        } else {
            scope.copy(seriesOrder = (moved + scope.seriesOrder).distinct())
        }
    }

    fun scope(state: LibraryState, playlistId: String, profileId: String): LibraryScope =
        state.scopes.firstOrNull { it.playlistId == playlistId && it.profileId == profileId }
            ?: LibraryScope(playlistId = playlistId, profileId = profileId)

    fun update(
        state: LibraryState,
        playlistId: String,
        profileId: String,
        transform: (LibraryScope) -> LibraryScope,
    ): LibraryState {
        val current = scope(state, playlistId, profileId)
        // Forcing the keys back stops the transform from moving the scope to another playlist or
        // profile.
        val next = transform(current).copy(playlistId = playlistId, profileId = profileId)
        // The old entry for the key is dropped and the new one appended, so each key has at most
        // one scope.
        return LibraryState(
            state.scopes.filterNot { it.playlistId == playlistId && it.profileId == profileId } + next,
        )
    }

    // Pseudo categories (all, favourites, lists) are not real playlist categories.
    fun realCategory(id: String): Boolean =
        id.isNotBlank() &&
            id !in setOf("ALL", "FAV", "LIST", "FAVCAT") &&
            !id.startsWith("LIST:") &&
            !id.startsWith("FAVCAT:")

    fun membership(ids: List<String>, id: String, wanted: Boolean): List<String> =
        if (wanted) (ids + id).distinct() else ids.filterNot { it == id }.distinct()

    fun move(ids: List<String>, id: String, delta: Int): List<String> {
        val current = ids.distinct().toMutableList()
        val from = current.indexOf(id)
        // Computed as Long so a large delta cannot overflow.
        val to = from.toLong() + delta
        // For example, [a, b, c] with a moved by 2 becomes [b, c, a]; a bad index or a zero delta
        // returns the deduplicated list unchanged.
        if (from < 0 || to < 0L || to >= current.size || delta == 0) return current
        val item = current.removeAt(from)
        current.add(to.toInt(), item)
        return current
    }

    fun channelWanted(
        scope: LibraryScope,
        id: String,
        covered: Boolean,
        wanted: Boolean,
    ): LibraryScope {
        // An exclusion is only stored when a chosen category covers the channel; in every other
        // case the id is cleared from the exclusions.
        val excluded = if (!wanted && covered) {
            scope.excludedTvIds + id
        } else {
            scope.excludedTvIds - id
        }
        return scope.copy(excludedTvIds = excluded)
    }

    fun individual(
        scope: LibraryScope,
        rows: List<Channel>,
        manual: List<String>,
    ): List<Channel> = effective(scope.copy(tvCategoryIds = emptyList()), rows, manual)

    fun effective(
        scope: LibraryScope,
        rows: List<Channel>,
        manual: List<String>,
        group: String? = null,
        visible: (Channel) -> Boolean = { true },
    ): List<Channel> {
        // A group that is not among the chosen categories gives an empty result.
        if (group != null && group !in scope.tvCategoryIds) return emptyList()
        val wantedGroups = scope.tvCategoryIds.toHashSet()
        val pinned = manual.toHashSet()
        val selected = rows
            .filter { channel ->
                channel.playlistId == scope.playlistId &&
                    channel.id !in scope.excludedTvIds &&
                    (channel.id in pinned || channel.categoryId in wantedGroups) &&
                    (group == null || channel.categoryId == group) &&
                    visible(channel)
            }
            .distinctBy { it.id }
        val byId = selected.associateBy { it.id }
        val byGroup = selected.groupBy { it.categoryId }
        // Manually added channels come first, then channels of the chosen categories.
        val combined = (
            manual.mapNotNull { byId[it] } +
                scope.tvCategoryIds.flatMap { byGroup[it].orEmpty() }
            )
            .distinctBy { it.id }
        // tvOrder ranks override the combined order; channels without a rank keep their combined
        // position after ranked ones.
        val rank = scope.tvOrder.withIndex().associate { (index, id) -> id to index }
        return combined.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
    }
}

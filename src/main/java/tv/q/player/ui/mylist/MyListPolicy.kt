/*
 * Pure rules for the My List screen. They cover moving an id among visible ids by its stored
 * order, restoring focus after rows change, filtering which categories can be picked, and guarding
 * writes against scope changes. movedVisibleIds swaps only when moveDelta finds both ids in the
 * stored list.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind

object MyListPolicy {
    fun movedVisibleIds(
        id: String,
        direction: Int,
        visible: List<String>,
        stored: List<String>,
    ): List<String>? {
        // Zero covers a missing id, zero direction, an edge position or a neighbour absent from
        // stored.
        val delta = moveDelta(id, direction, visible, stored)
        if (delta == 0) return null
        val index = visible.indexOf(id)
        return visible.toMutableList().apply {
            val value = removeAt(index)
            // Example: visible [a,b,c], id b, direction 1: remove b at 1, then insert it at 2,
            // giving [a,c,b].
            add(index + if (direction > 0) 1 else -1, value)
        }
    }

    fun restore(
        id: String?,
        row: Int,
        index: Int,
        rows: List<List<String>>,
    ): Pair<Int, Int> {
        // An id found in any row wins; otherwise row and index are clamped, so row 5 of 3 rows
        // becomes 2, and an empty row gives index 0.
        if (rows.isEmpty()) return 0 to 0
        if (id != null) {
            rows.forEachIndexed { r, values ->
                val columnIndex = values.indexOf(id)
                if (columnIndex >= 0) return r to columnIndex
            }
        }
        val nextRow = row.coerceIn(rows.indices)
        val nextIndex = index.coerceIn(0, (rows[nextRow].size - 1).coerceAtLeast(0))
        return nextRow to nextIndex
    }

    fun selection(id: String?, index: Int, ids: List<String>): Int =
        ids.indexOf(id).takeIf { it >= 0 }
            ?: index.coerceIn(0, (ids.size - 1).coerceAtLeast(0))

    fun categories(
        rows: List<Category>,
        activeId: String?,
        hidden: Set<String>,
        restricted: Set<String>,
        liveOnly: Boolean,
    ): List<Category> {
        val active = activeId ?: return emptyList()
        return rows.filter {
            // Drops synthetic and grouped ids, hidden or restricted ones and episodes; liveOnly
            // keeps only LIVE categories.
            it.playlistId == active && it.id.isNotBlank() &&
                it.id !in setOf("ALL", "FAV", "LIST", "FAVCAT") &&
                !it.id.startsWith("LIST:") && !it.id.startsWith("FAVCAT:") &&
                it.id !in hidden && it.id !in restricted &&
                it.kind != MediaKind.EPISODE &&
                (!liveOnly || it.kind == MediaKind.LIVE)
        }.distinctBy { it.id }
    }

    fun moveDelta(
        id: String,
        direction: Int,
        visible: List<String>,
        stored: List<String>,
    ): Int {
        val index = visible.indexOf(id)
        if (index < 0 || direction == 0) return 0
        val neighbour = visible.getOrNull(index + if (direction > 0) 1 else -1)
            ?: return 0
        val from = stored.indexOf(id)
        val to = stored.indexOf(neighbour)
        // Distance in stored order: stored [x,a,y,b], moving a toward visible neighbour b gives 3
        // - 1 = 2.
        return if (from >= 0 && to >= 0) to - from else 0
    }

    fun groupId(categoryId: String): String = "FAVCAT:$categoryId"

    suspend fun verifiedChange(
        expected: MyListScopeKey,
        current: suspend () -> MyListScopeKey,
        write: suspend () -> Boolean,
        verify: suspend () -> Boolean,
    ): Boolean {
        // The scope is rechecked around every step, so a scope change mid-write returns false even
        // though write already ran.
        if (current() != expected) return false
        if (!write()) return false
        if (current() != expected) return false
        if (!verify()) return false
        return current() == expected
    }
}

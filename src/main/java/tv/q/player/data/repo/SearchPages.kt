/*
 * Collects filtered rows from an offset-paged source until the limit is met or a page comes back
 * empty, checking for cancellation before each fetch.
 */
package tv.q.player.data.repo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Walks source pages by offset and collects only the rows that pass [visible],
 * stopping once [limit] rows are found or a page comes back empty.
 */
internal suspend fun <T> searchVisiblePages(
    limit: Int,
    page: suspend (offset: Int) -> List<T>,
    visible: suspend (T) -> Boolean,
): List<T> {
    require(limit > 0)
    val out = ArrayList<T>(limit)
    var offset = 0
    while (out.size < limit) {
        coroutineContext.ensureActive()
        val rows = page(offset)
        if (rows.isEmpty()) break
        for (row in rows) {
            if (visible(row)) out += row
            if (out.size == limit) break
        }
        // Advances by the raw page length rather than the kept count, so rejected rows are never
        // requested again.
        offset += rows.size
    }
    return out
}

/*
 * Saves a trimmed search query to history, logging any failure instead of throwing it.
 */
package tv.q.player.data.repo

import android.util.Log
import tv.q.player.data.local.SearchHistoryEntity

internal suspend fun QRepository.recordSearchQuery(query: String) {
    runCatching {
        val trimmed = query.trim()
        // This return leaves the whole function, so blank input writes nothing.
        if (trimmed.isBlank()) return
        searches.upsert(SearchHistoryEntity(query = trimmed, at = System.currentTimeMillis()))
        searches.trim()
    }.onFailure { error ->
        Log.e("QRepo", "recordSearch failed", error)
    }
}

/*
 * Reads and rewrites a pipe-separated string that maps category ids to their remembered channel
 * ids, and picks which list row to highlight. Every write parses first, so malformed entries never
 * survive a rewrite.
 */
package tv.q.player.ui.nav

/** Helpers for the remembered channel per category, stored as `category=channel|...`. */
internal object LiveMemory {
    fun parseCatMap(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        return raw.split('|').mapNotNull { part ->
            val cut = part.indexOf('=')
            // Only the first '=' splits, so a channel id may contain '='; parts with no '=' or an
            // empty key are dropped.
            if (cut <= 0) null else part.substring(0, cut) to part.substring(cut + 1)
        }.filter { it.first.isNotBlank() && it.second.isNotBlank() }.toMap()
    }

    fun putCatChannel(raw: String, categoryId: String, channelId: String): String {
        if (categoryId.isBlank() || channelId.isBlank()) return raw
        // The map keeps insertion order, so an existing category keeps its place with the new
        // channel; e.g. "a=1|b=2" with b and 5 gives "a=1|b=5".
        return (parseCatMap(raw).toMutableMap().apply { put(categoryId, channelId) })
            .entries.joinToString("|") { "${it.key}=${it.value}" }
    }

    fun channelInCategory(raw: String, categoryId: String): String? =
        parseCatMap(raw)[categoryId]?.takeIf(String::isNotBlank)

    // Index of the first id found in the list, trying the playing id first when
    // watchingFirst and the preferred id first otherwise; 0 when neither is found.
    fun highlightIndex(
        ids: List<String>,
        preferId: String?,
        playingId: String? = null,
        watchingFirst: Boolean = false,
    ): Int {
        if (ids.isEmpty()) return 0
        val first = if (watchingFirst) playingId else preferId
        val second = if (watchingFirst) preferId else playingId
        return first?.let(ids::indexOf)?.takeIf { it >= 0 }
            ?: second?.let(ids::indexOf)?.takeIf { it >= 0 }
            ?: 0
    }
}

/*
 * Decides which category ids are real categories, orders categories by name, usage count or manual
 * rank, moves an id within a list, and turns id lists into one string and back. Scope ties an
 * action to a playlist, profile and kind. same() and target() use it to reject selections captured
 * elsewhere, and key() reuses encode.
 */
package tv.q.player.ui.vod

import java.net.URLDecoder
import java.net.URLEncoder
import tv.q.player.data.model.Category

/**
 * Pure policy for the VOD category filters: which ids are real categories,
 * how categories are ordered, and how id lists are moved and stored.
 */
object VodCategoryFilters {

    /** The playlist, profile and kind a category-dependent action belongs to. */
    data class Scope(val playlist: String, val profile: String, val kind: String) {
        /**
         * Encoding each part escapes any '|' inside it, so a part cannot shift the field
         * boundaries.
         */
        fun key(): String = VodCategoryFilters.encode(listOf(playlist, profile, kind))
    }

    /**
     * Two null scopes do not count as the same, so an action captured without a scope never
     * matches.
     */
    fun same(captured: Scope?, current: Scope?): Boolean = captured != null && captured == current

    /**
     * Rejects blank ids, the fixed pseudo entries and any id with a "LIST:" or "FAVCAT:" prefix.
     */
    fun actual(id: String): Boolean =
        id.isNotBlank() &&
            id !in setOf("ALL", "FAV", "HISTORY", "LIST", "FAVCAT") &&
            !id.startsWith("LIST:") &&
            !id.startsWith("FAVCAT:")

    /**
     * Matches on id, playlist and kind name only; the scope's profile is not compared.
     */
    fun target(scope: Scope?, id: String?, categories: List<Category>): Category? =
        if (scope == null || id == null || !actual(id)) null
        else categories.firstOrNull { it.id == id && it.playlistId == scope.playlist && it.kind.name == scope.kind }

    fun arrange(cats: List<Category>, mode: String, manual: List<String>, used: List<String>): List<Category> =
        when (mode) {
            "az" -> cats.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
            "used" -> {
                // For example, used ["a","b","a"] gives a=2 and b=1, and unseen ids count 0; the
                // stable sort keeps ties in input order.
                val counts = used.groupingBy { it }.eachCount()
                cats.sortedByDescending { counts[it.id] ?: 0 }
            }
            "manual" -> {
                // A duplicated id keeps its last index; ids not in manual rank at Int.MAX_VALUE
                // and sink to the end in input order.
                val rank = manual.withIndex().associate { it.value to it.index }
                cats.sortedBy { rank[it.id] ?: Int.MAX_VALUE }
            }
            else -> cats
        }

    fun move(ids: List<String>, picked: String, delta: Int): List<String> {
        val index = ids.indexOf(picked)
        val target = index + delta
        // For example, [a,b,c] with c and -1 gives index 2 and target 1, so [a,c,b]; a pseudo id,
        // unknown id or out-of-range target returns ids unchanged.
        if (!actual(picked) || index < 0 || target !in ids.indices) return ids
        val out = ids.toMutableList()
        out.add(target, out.removeAt(index))
        return out
    }

    /**
     * URLEncoder escapes '|', so decode can split on it.
     */
    fun encode(ids: List<String>): String = ids.joinToString("|") { URLEncoder.encode(it, "UTF-8") }
    /**
     * One malformed escape makes the whole result empty rather than partial.
     */
    fun decode(raw: String): List<String> =
        if (raw.isBlank()) emptyList()
        else runCatching { raw.split('|').map { URLDecoder.decode(it, "UTF-8") } }.getOrDefault(emptyList())
}

/*
 * Picks the artwork URLs to fetch around a selected index: the selection and items after it come
 * first, then earlier ones.
 */
package tv.q.player.ui.components

object ArtworkWindow {
    // Selected item and up to `ahead` after it first, then up to `behind` before it, nearest first.
    fun urls(urls: List<String?>, selected: Int, ahead: Int = 8, behind: Int = 3): List<String> {
        if (urls.isEmpty()) return emptyList()
        // An out-of-range selection is clamped to the nearest end instead of failing.
        val center = selected.coerceIn(urls.indices)
        val newest = (center..((center + ahead.coerceIn(0, 32)).coerceAtMost(urls.lastIndex))).toList()
        val recent = ((center - 1) downTo ((center - behind.coerceIn(0, 12)).coerceAtLeast(0))).toList()
        // For example, with seven URLs, selected 5 and the defaults, the indices are 5, 6, 4, 3,
        // 2; blank or "null" entries drop out and repeats keep their first place.
        return (newest + recent)
            .mapNotNull { urls.getOrNull(it)?.trim()?.takeIf(String::isNotEmpty)?.takeUnless { value -> value.equals("null", true) } }
            .distinct()
    }
}

/*
 * Lists logo URLs to prefetch for one playlist, skipping excluded categories and, when pinOn is
 * set, adult rows. Rows are grouped by category in first-seen order, and only trimmed http or
 * https links are kept, with duplicates removed.
 */
package tv.q.player.net

import tv.q.player.data.model.LogoCandidate
import tv.q.player.data.repo.looksAdult

object LogoWarmPlan {
    fun urls(
        rows: List<LogoCandidate>,
        playlistId: String,
        excluded: Set<String>,
        pinOn: Boolean,
    ): List<String> {
        val groups = rows
            .filter {
                it.playlistId == playlistId &&
                    it.categoryId !in excluded &&
                    (!pinOn || (it.isAdult != true && !looksAdult(it.groupTitle, null)))
            }
            .groupBy(LogoCandidate::categoryId)
            .values
            .toList()
        val urls = linkedSetOf<String>()
        fun add(row: LogoCandidate) {
            row.logo?.trim()
                ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                ?.let(urls::add)
        }
        // Each category's first eight come before any category's remainder. Example: A has 10 and
        // B has 3, giving A1–A8, B1–B3, A9, A10.
        for (group in groups) group.take(8).forEach(::add)
        for (group in groups) group.drop(8).forEach(::add)
        return urls.toList()
    }
}

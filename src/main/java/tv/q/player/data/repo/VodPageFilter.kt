/*
 * Per-item predicate for VOD results, where true keeps the item.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.VodItem

/**
 * Hides items in hidden categories and, while the parental PIN is on, items that look adult
 * judging by their genre and name.
 */
private class VodPageFilter(
    private val excluded: Set<String>,
    private val pinOn: Boolean,
) {
    /**
     * The category exclusion always applies, and looksAdult is only called while pinOn is true
     * because of short-circuit evaluation.
     */
    suspend operator fun invoke(item: VodItem): Boolean =
        item.categoryId !in excluded &&
            !(pinOn && looksAdult(item.genre, item.name))
}

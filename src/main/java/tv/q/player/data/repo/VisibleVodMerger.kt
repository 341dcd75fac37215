/*
 * Concatenates two category lists, first then second, without removing duplicates.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

class VisibleVodMerger {
    suspend operator fun invoke(
        first: List<Category>,
        second: List<Category>,
    ): List<Category> = first + second
}

/*
 * Keeps the categories whose id is not in hiddenIds, in their original order.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

class VisibleLiveCategoriesFilter {
    suspend operator fun invoke(
        categories: List<Category>,
        hiddenIds: Set<String>,
    ): List<Category> = categories.filter { it.id !in hiddenIds }
}

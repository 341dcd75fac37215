/*
 * Keeps categories that are neither in hidden nor flagged by looksAdult when hideAdult is set,
 * preserving their order.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

internal fun visibleVodCategories(
    cats: List<Category>,
    hidden: Set<String>,
    hideAdult: Boolean,
): List<Category> {
    return cats.filter { it.id !in hidden && (!hideAdult || !looksAdult(it.name, null)) }
}

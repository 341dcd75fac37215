/*
 * Sorts categories by their position in a given zap list. Every unlisted category gets rank 1000,
 * so unlisted categories all tie with each other.
 */
package tv.q.player.data.repo

import kotlin.comparisons.compareValues
import tv.q.player.data.local.CategoryStat

/** A category's rank: its position in the zap list, or 1000 if absent. */
class ZapOrderComparator(
    private val zapOrder: List<String>,
) : Comparator<CategoryStat> {
    override fun compare(a: CategoryStat, b: CategoryStat): Int =
        compareValues(rank(a), rank(b))

    private fun rank(c: CategoryStat): Int =
        zapOrder.indexOf(c.id).let { if (it < 0) 1000 else it }
}

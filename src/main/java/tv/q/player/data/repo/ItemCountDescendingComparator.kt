/*
 * Wraps another comparator and breaks its ties by item count, largest first. Two tied categories
 * with 5 and 9 items sort as 9, then 5.
 */
package tv.q.player.data.repo

import kotlin.comparisons.compareValues
import tv.q.player.data.local.CategoryStat

/** Tie-break: larger categories first. */
class ItemCountDescendingComparator(
    private val comparator: Comparator<CategoryStat>,
) : Comparator<CategoryStat> {
    override fun compare(a: CategoryStat, b: CategoryStat): Int {
        val byZap = comparator.compare(a, b)
        return if (byZap != 0) byZap else compareValues(b.itemCount, a.itemCount)
    }
}

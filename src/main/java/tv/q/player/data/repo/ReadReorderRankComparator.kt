/*
 * Compares categories by a rank looked up by id, and treats a missing id as Int.MAX_VALUE.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

/** Orders categories by their rank; unranked categories go last. */
class ReadReorderRankComparator(
    private val rank: Map<String, Int>,
) : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int {
        // Two unranked categories tie, so a stable sort keeps their input order.
        val ra = rank[a.id] ?: Int.MAX_VALUE
        val rb = rank[b.id] ?: Int.MAX_VALUE
        return ra.compareTo(rb)
    }
}

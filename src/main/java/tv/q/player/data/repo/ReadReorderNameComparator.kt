/*
 * Compares categories by name without regard to case, so names differing only in case compare as
 * equal.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category

/** Orders categories by their lower-cased name. */
class ReadReorderNameComparator : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int =
        a.name.lowercase().compareTo(b.name.lowercase())
}

/*
 * Adapts a key function of index and CatRow into an index-only function by looking up
 * items[index].
 */
package tv.q.player.ui.guide

import tv.q.player.ui.browse.CatRow

class GuideCategoryItemKey(private val key: (Int, CatRow) -> Any, private val items: List<CatRow>) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}

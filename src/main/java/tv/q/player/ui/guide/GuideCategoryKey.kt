/*
 * Maps a category index to a null key, throwing on out-of-range indexes.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.browse.CatRow

class GuideCategoryKey(private val items: List<CatRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}

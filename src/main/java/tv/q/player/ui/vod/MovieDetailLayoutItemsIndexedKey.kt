/*
 * Builds the lazy-list key for an index by passing the index and that item to key.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.VodItem

private class MovieDetailLayoutItemsIndexedKey(private val key: (Int, VodItem) -> Any, private val items: List<VodItem>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

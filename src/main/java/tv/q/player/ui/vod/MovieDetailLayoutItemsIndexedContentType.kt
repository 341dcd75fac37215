/*
 * Returns a null content type for every index after reading the item, and that read throws when
 * the index is out of range.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.VodItem

private class MovieDetailLayoutItemsIndexedContentType(private val items: List<VodItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

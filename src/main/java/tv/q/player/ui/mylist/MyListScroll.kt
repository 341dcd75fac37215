/*
 * Decides, without keeping state, whether a list must scroll so an item sits inside a start..end
 * window, using laid-out offsets and sizes.
 */
package tv.q.player.ui.mylist

object MyListScroll {
    /**
     * Returns a scroll request that brings the item at [index] into the [start]..[end] viewport,
     * or null when no scroll is needed.
     */
    fun follow(index: Int, items: List<Item>, start: Int, end: Int): Request? {
        if (index < 0 || end <= start) return null
        // An index missing from the laid-out items always gets a plain request.
        val item = items.firstOrNull { it.index == index }
            ?: return Request(index)
        // Item larger than the viewport: only realign when it is neither at the start nor at zero.
        if (item.size > end - start) {
            return if (item.offset == start || item.offset == 0) null else Request(index)
        }
        return when {
            item.offset < start -> Request(index)
            // Bottom overflow passes size minus end, so size 200 and end 600 give -400.
            item.offset + item.size > end -> Request(index, item.size - end)
            else -> null
        }
    }

    data class Item(val index: Int, val offset: Int, val size: Int)
    data class Request(val index: Int, val offset: Int = 0)
}

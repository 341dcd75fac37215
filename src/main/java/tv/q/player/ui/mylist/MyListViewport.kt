/*
 * Decides how to scroll the My List so a sub-region of the focused item stays inside the start/end
 * viewport range. It works from the items that are laid out, and the result comes back as a
 * MyListScroll.Request.
 */
package tv.q.player.ui.mylist

/**
 * Which part of a My List item the focus must keep on screen.
 */
internal object MyListViewport {

    data class Region(val top: Int, val size: Int)

    /**
     * The scroll request that keeps the [Region] of item [index] inside
     * [start], [end) after a focus move. Null when the region is already fully
     * visible; a bare request for [index] when the item is not laid out.
     *
     * A region taller than the viewport is anchored to the viewport start
     * instead.
     */
    fun follow(
        index: Int,
        items: List<MyListScroll.Item>,
        region: Region,
        start: Int,
        end: Int,
    ): MyListScroll.Request? {
        if (index < 0 || end <= start || region.size <= 0) return null
        /**
         * An item missing from the laid-out items gets an index-only request, because its offset
         * is unknown.
         */
        val item = items.firstOrNull { it.index == index } ?: return MyListScroll.Request(index)
        // The region's top is relative to the item: shift it by the item's offset.
        val top = item.offset + region.top
        val bottom = top + region.size
        val offset = when {
            region.size > end - start ->
                when {
                    top == start -> return null
                    else -> region.top - start
                }
            top < start -> region.top - start
            // Example: start 0, end 100, item offset 80, region top 10 and size 30 give top 90 and
            // bottom 120, so offset is 10 + 30 - 100 = -60.
            bottom > end -> region.top + region.size - end
            else -> return null
        }
        return MyListScroll.Request(index = index, offset = offset)
    }
}

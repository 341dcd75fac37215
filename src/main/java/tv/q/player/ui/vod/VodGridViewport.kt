/*
 * Works out how to bring a grid item into view. An item not yet on screen comes back as an index
 * to materialize. A measured item comes back as a scroll delta, which is positive when the item
 * lies past the end.
 */
package tv.q.player.ui.vod

/**
 * Works out how to bring a poster-grid item into the viewport: either by
 * materializing it first or by scrolling a delta.
 */
object VodGridViewport {
    data class Item(val index: Int, val top: Int, val height: Int)

    data class Follow(val materializeIndex: Int? = null, val delta: Float = 0f)

    fun follow(index: Int, total: Int, viewportStart: Int, viewportEnd: Int, visible: List<Item>): Follow {
        if (total <= 0 || viewportEnd <= viewportStart) return Follow()
        /**
         * For example, index 50 with total 20 targets 19.
         */
        val target = index.coerceIn(0, total - 1)
        val item = visible.firstOrNull { it.index == target } ?: return Follow(materializeIndex = target)
        // An item without height is not measured yet, so don't scroll.
        if (item.height <= 0) return Follow()
        /**
         * Longs keep top plus height from overflowing Int.
         */
        val top = item.top.toLong()
        val bottom = top + item.height
        val start = viewportStart.toLong()
        val end = viewportEnd.toLong()
        val delta = when {
            item.height > (end - start) -> when {
                // An item that covers the whole viewport stays put. Otherwise, with a view of
                // 0..100, top -50 and height 120, the delta is -30 so its bottom meets the end.
                top <= start -> (bottom - end).coerceAtMost(0)
                else -> top - start
            }
            top < start -> top - start
            bottom > end -> bottom - end
            else -> 0L
        }
        return Follow(delta = delta.toFloat())
    }
}

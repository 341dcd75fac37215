/*
 * Stateless helpers that pick layouts from the TV flag and size in dp, and turn accumulated
 * horizontal drag into whole-slot steps. Nothing is stored here: the caller keeps the returned
 * remainder.
 */
package tv.q.player.ui.input

/** Layout and scrolling decisions for touch devices versus TV. */
object TouchMove {
    /** Compact browse layout on non-TV devices narrower than 800dp. */
    fun compactBrowse(isTelevision: Boolean, widthDp: Int): Boolean = !isTelevision && widthDp < 800

    /** Compact login layout on non-TV devices narrower than 960dp or shorter than 480dp. */
    fun compactLogin(isTelevision: Boolean, widthDp: Int, heightDp: Int): Boolean =
        !isTelevision && (widthDp < 960 || heightDp < 480)

    /** Lists scroll with the finger everywhere except on TV. */
    fun listsFollowFinger(isTelevision: Boolean): Boolean = !isTelevision

    /**
     * Number of whole [slotWidthPx]-wide slots dragged past by [totalDx] (positive for a
     * leftward drag) and the drag remainder carried forward.
     * Returns (0, [totalDx]) below one full slot of drag or when [slotWidthPx] is at most 1.
     */
    fun consumeDrag(totalDx: Float, slotWidthPx: Float): Pair<Int, Float> {
        if (slotWidthPx <= 1f) return 0 to totalDx
        // toInt truncates toward zero, so the remainder keeps the sign of totalDx and stays under
        // one slot. For example, -250 with 100px slots gives 2 slots and -50 carried; +250 gives
        // -2 and 50.
        val slots = (-totalDx / slotWidthPx).toInt()
        return if (slots == 0) 0 to totalDx else slots to (totalDx + slots * slotWidthPx)
    }
}

/*
 * Computes the first visible row so the focused index sits at a chosen slot, clamped to the list
 * ends. Callers compare the old and new first rows with shouldScroll before moving.
 */
package tv.q.player.ui.nav

/**
 * Owns scroll movement only. The focused slot gives the viewer look-back and
 * look-ahead without consuming the whole list; end rows clamp to real content.
 */
internal object ListCenterLock {
    const val PreferSlot = 0
    const val ScanSlot = 2

    fun firstVisible(index: Int, visibleCount: Int, count: Int = Int.MAX_VALUE, preferSlot: Int = 2): Int {
        if (index <= 0) return 0
        val visible = visibleCount.coerceAtLeast(1)
        val target = (index - preferSlot.coerceIn(0, visible - 1)).coerceAtLeast(0)
        // A count from half of Int.MAX_VALUE up, the default included, counts as unknown, so only
        // the top end is clamped; e.g. index 10, six visible, slot 2 and count 11 give target 8,
        // clamped to 5.
        val unknown = count >= Int.MAX_VALUE / 2
        return if (unknown) target else target.coerceAtMost((count - visible).coerceAtLeast(0))
    }

    fun openFirstVisible(index: Int, visibleCount: Int, count: Int = Int.MAX_VALUE): Int =
        firstVisible(index, visibleCount, count, PreferSlot)

    /** Landing row for a scan: the middle of the window once the list overflows it. */
    fun scanLanding(count: Int, visibleCount: Int): Int =
        when {
            count <= 0 -> 0
            count <= visibleCount -> 0
            else -> (visibleCount / 2).coerceAtMost(count - 1)
        }

    fun shouldScroll(currentFirst: Int, nextFirst: Int): Boolean = currentFirst != nextFirst

    /** Steps forward one index, wrapping to 0 past max. */
    fun wrapForward(index: Int, max: Int): Int =
        if (max <= 0 || index >= max) 0 else index + 1

    const val LiveRows = 6
    const val CategoryRows = 7
    const val GuideRows = 6
}

/*
 * Maps grid state, list change and landing flags to a first visible row; an empty list never moves
 * the scroll.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.nav.ListCenterLock

/**
 * First visible row of the guide list when its source changes, or `null`
 * to keep the current scroll. Outside the grid only a changed list resets
 * to the top; in the grid the row is framed around [index], using
 * ListCenterLock's open framing when landing on top or after a list change.
 */
internal object GuideViewport {
    /**
     * Example: gridActive false, listChanged true, count 10 gives 0; with listChanged false it
     * gives null.
     */
    fun firstVisible(gridActive: Boolean, listChanged: Boolean, landTop: Boolean, index: Int, count: Int): Int? = when {
        count <= 0 -> null
        !gridActive -> if (listChanged) 0 else null
        // Both grid branches pass the same 6 to ListCenterLock and differ only in using the open
        // framing.
        landTop || listChanged -> ListCenterLock.openFirstVisible(index, 6, count)
        else -> ListCenterLock.firstVisible(index, 6, count)
    }
}

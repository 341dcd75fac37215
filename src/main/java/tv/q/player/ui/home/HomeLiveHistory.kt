/*
 * Pure index helpers for the history rail.
 */
package tv.q.player.ui.home

/** Live-history rail layout: the history items followed by a trailing clear tile. */
internal object HomeLiveHistory {
    /**
     * With 3 items the rail has 4 slots and index 3 is the clear tile.
     */
    fun isClearTile(index: Int, count: Int): Boolean = count > 0 && index == count

    fun railSize(count: Int): Int = if (count <= 0) 0 else count + 1
}

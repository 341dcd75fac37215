/*
 * Caps the preview at LIMIT items unless expanded, and maps lane numbers to a first tile index and
 * content offset, otherwise null or 0.
 */
package tv.q.player.ui.mylist

object MyListPreview {
    const val LIMIT = 10
    fun <T> items(authoritative: List<T>, expanded: Boolean = false): List<T> =
        if (expanded) authoritative else authoritative.take(LIMIT)
    fun firstTileIndex(lane: Int): Int? = when (lane) {
        0 -> 3
        2, 3 -> 2
        else -> null
    }
    fun contentOffset(lane: Int): Int = when (lane) {
        0 -> 4
        1 -> 2
        2, 3 -> 3
        else -> 0
    }
}

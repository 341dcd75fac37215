/*
 * Supplies lazy-list item keys by passing each index and its item to key.
 */
package tv.q.player.ui.search

class SearchRailItemKey1<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(i, items[i])
}

/*
 * Returns key(index, items[index]); an out-of-range index throws.
 */
package tv.q.player.ui.home

internal class IndexedItemKey1(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

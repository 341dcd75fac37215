/*
 * Maps an index to key(index, items[index]), throwing when out of range.
 */
package tv.q.player.ui.home

internal class IndexedItemKey10(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

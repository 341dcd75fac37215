/*
 * Looks up items[index] and passes both to key for the result.
 */
package tv.q.player.ui.home

internal class IndexedItemKey13(private val key: (Int, Any?) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/*
 * Turns an index into a list key by calling key with that index and items[index].
 */
package tv.q.player.ui.browse

internal class CategoryListItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}

/*
 * Turns an index into a key from key(index, items[index]).
 */
package tv.q.player.ui.vod

private class ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

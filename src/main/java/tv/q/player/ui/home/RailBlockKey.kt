/*
 * Builds each item's key by passing its index and its item to key.
 */
package tv.q.player.ui.home

private class RailBlockKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override operator fun invoke(it: Int): Any = key(it, items[it])
}

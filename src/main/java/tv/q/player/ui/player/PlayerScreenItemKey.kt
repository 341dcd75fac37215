package tv.q.player.ui.player

/**
 * Index-based lazy list key lookup that fetches the item at the index and passes both to key.
 */
class PlayerScreenItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}

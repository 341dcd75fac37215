/*
 * Maps a list index to a key by passing the index and its rail to key.
 */
package tv.q.player.ui.home

private class ItemsIndexedKey(
    private val key: (Int, HomeRail) -> Any,
    private val items: List<HomeRail>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}

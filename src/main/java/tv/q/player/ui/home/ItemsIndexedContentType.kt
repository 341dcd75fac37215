/*
 * Gives every index a null content type, though an out-of-range index still throws.
 */
package tv.q.player.ui.home

private class ItemsIndexedContentType(
    private val items: List<HomeRail>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}

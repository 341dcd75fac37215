/*
 * Gives null for any index in range; other indexes throw on access.
 */
package tv.q.player.ui.home

internal class IndexedItemContentType14(private val items: List<Any>) : (Int) -> Any? {
    // No content type; the list access still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

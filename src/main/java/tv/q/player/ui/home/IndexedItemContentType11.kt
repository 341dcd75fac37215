/*
 * Returns null for every valid index and throws for an invalid one.
 */
package tv.q.player.ui.home

internal class IndexedItemContentType11(private val items: List<Any>) : (Int) -> Any? {
    // No content type; the list access still checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

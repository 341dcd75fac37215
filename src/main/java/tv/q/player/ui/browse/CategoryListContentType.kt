/*
 * Gives the lazy list a content type for each index.
 */
package tv.q.player.ui.browse

// Every category row shares the same (null) content type.
internal class CategoryListContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // The lookup still throws for an out-of-range index.
        items.get(index)
        return null
    }
}

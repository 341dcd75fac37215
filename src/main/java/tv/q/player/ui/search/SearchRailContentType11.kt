/*
 * Content-type lookup for a lazy list, indexed by position.
 */
package tv.q.player.ui.search

class SearchRailContentType11(
    private val items: List<*>,
) : Function1<Int, Any?> {
    // Items carry no content type.
    override fun invoke(idx: Int): Any? {
        // The read still throws for an out-of-range index.
        items[idx]
        return null
    }
}

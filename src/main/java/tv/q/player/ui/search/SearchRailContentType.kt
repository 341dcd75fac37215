/*
 * Gives every rail a null content type; an out-of-range index throws.
 */
package tv.q.player.ui.search

class SearchRailContentType(private val items: List<SearchRail>) : (Int) -> Any? {
    // No content type is assigned; the item is only looked up.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

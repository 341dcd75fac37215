/*
 * Builds a list key from each index and its rail.
 */
package tv.q.player.ui.search

class SearchRailKey(
    private val key: (Int, SearchRail) -> Any,
    private val items: List<SearchRail>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

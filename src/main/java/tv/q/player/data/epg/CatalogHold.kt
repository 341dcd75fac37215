/*
 * Chooses which channel list to keep after an async read, and caps the ALL filter's size.
 */
package tv.q.player.data.epg

/** Pure hold rule so an empty async read never clears a playlist that already rendered. */
object CatalogHold {
    const val ALL_CHANNEL_CAP = 2_500

    /**
     * Only the exact string "ALL" gets a cap; any other filter returns null.
     */
    fun limitForFilter(filter: String): Int? = if (filter == "ALL") ALL_CHANNEL_CAP else null

    fun <T> accept(previous: List<T>, next: List<T>, samePlaylist: Boolean): List<T> =
        when {
            !samePlaylist -> next
            // An empty read of the same playlist keeps the rendered list, while a different
            // playlist always takes the new one.
            next.isEmpty() && previous.isNotEmpty() -> previous
            else -> next
        }
}

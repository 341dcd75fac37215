/*
 * Content-type lookup for a lazy list that always returns null, so every item shares the same
 * content type.
 */
package tv.q.player.ui.player

// Default content type for indexed items: none; the item is still looked up, which checks the index.
class PlayerScreenItemNull(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside the list throws IndexOutOfBoundsException here instead of returning
        // null.
        items[index]
        return null
    }
}

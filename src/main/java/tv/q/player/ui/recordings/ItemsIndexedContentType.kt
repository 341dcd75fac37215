/*
 * Gives each index of the recordings list a content type, always null.
 */
package tv.q.player.ui.recordings

internal data class ItemsIndexedContentType(
    private val items: List<RecordingsRow>,
) : (Int) -> Any? {
    // The item is looked up, but every item shares the null content type.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here before null is returned.
        items[index]
        return null
    }
}

/*
 * Gives every position a null content type after reading the row, so an index past the end of
 * items still throws.
 */
package tv.q.player.ui.recordings

internal class CinemaLayoutItemContentType(
    private val `$items`: List<RecordingsRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Looks the item up, but no content type is used
        `$items`[index]
        return null
    }
}

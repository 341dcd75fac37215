/*
 * Gives every row the same null content type.
 */
package tv.q.player.ui.recordings

private class CinemaContentTypeFn(
    private val items: List<RecordingsRow>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

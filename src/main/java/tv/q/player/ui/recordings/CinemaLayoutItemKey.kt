/*
 * Supplies a lazy list's key for a position by fetching the row at that index and passing both to
 * the key function.
 */
package tv.q.player.ui.recordings

internal class CinemaLayoutItemKey(
    private val `$key`: (index:Int, item:Any) -> Any,
    private val `$items`: List<RecordingsRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = `$items`[index]
        return `$key`(index, item)
    }
}

/*
 * Turns an index-and-row key function into an index-only one by looking up the row.
 */
package tv.q.player.ui.recordings

private class CinemaKeyFn(
    private val key: (Int, RecordingsRow) -> Any,
    private val items: List<RecordingsRow>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

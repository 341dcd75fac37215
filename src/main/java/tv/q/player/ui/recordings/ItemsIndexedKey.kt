/*
 * Adapts a two-argument key function into a lookup by index alone, fetching the row first.
 */
package tv.q.player.ui.recordings

internal data class ItemsIndexedKey(
    private val key: (Int, RecordingsRow) -> Any,
    private val items: List<RecordingsRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

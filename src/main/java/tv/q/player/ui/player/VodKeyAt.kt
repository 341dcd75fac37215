/*
 * Turns a per-item key function into an index-based one through items[it]. An index out of range
 * throws.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.VodItem

internal class VodKeyAt(
    private val key: (item: VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    override operator fun invoke(it: Int): Any =
        key(items[it])
}

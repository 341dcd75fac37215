/*
 * Turns a key of index and programme into an index-only key by looking up items at that index.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Programme

/** Item key of [UpcomingStrip]'s row, looked up by index. */
internal class UpcomingStripKeyLambda(
    private val key: (Int, Programme) -> Any,
    private val items: List<Programme>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}

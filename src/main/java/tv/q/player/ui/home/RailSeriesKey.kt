/*
 * Turns an (index, item) key function into an index-only one through items[i].
 */
package tv.q.player.ui.home

import tv.q.player.data.model.VodItem

private class RailSeriesKey(
    private val key: (Int, VodItem) -> Any,
    private val items: List<VodItem>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}

/*
 * Wraps a key function that takes (index, item) as an index-only key, by first reading items[i].
 */
package tv.q.player.ui.home

import tv.q.player.data.model.ContinueItem

private class RailContinueKey(
    private val key: (Int, ContinueItem) -> Any,
    private val items: List<ContinueItem>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}

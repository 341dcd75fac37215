/*
 * Gives every cell a null content type, but reads items[i] first, so an out-of-range index throws.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.ContinueItem

private class RailItemTypeA(private val items: List<ContinueItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

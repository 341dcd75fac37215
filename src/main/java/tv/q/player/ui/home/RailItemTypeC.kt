/*
 * Gives every cell a null content type after reading items[i], which throws when the index is out
 * of range.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.VodItem

private class RailItemTypeC(private val items: List<VodItem>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

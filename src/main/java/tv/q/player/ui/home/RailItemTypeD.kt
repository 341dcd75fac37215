/*
 * Gives a null content type for a list of any element type, reading items[i] first.
 */
package tv.q.player.ui.home

private class RailItemTypeD(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

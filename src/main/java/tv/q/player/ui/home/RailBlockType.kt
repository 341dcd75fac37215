/*
 * Gives every item a null content type, but still reads the item, so a bad index throws.
 */
package tv.q.player.ui.home

private class RailBlockType(private val items: List<Any>) : Function1<Int, Any?> {
    // Items share the default (null) content type.
    override operator fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}

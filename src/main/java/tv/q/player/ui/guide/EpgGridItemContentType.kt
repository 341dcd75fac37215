/*
 * Returns a null content type for every index, after reading items[index].
 */
package tv.q.player.ui.guide

private class EpgGridItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

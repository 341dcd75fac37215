package tv.q.player.ui.vod

/**
 * Gives every index a null content type after reading items[index].
 */
private class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}

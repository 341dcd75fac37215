/*
 * Gives every row item a null content type, and still throws for an index outside items.
 */
package tv.q.player.ui.browse

import tv.q.player.data.model.Programme

/** Content type of [UpcomingStrip]'s row items; always `null`. */
internal class UpcomingStripContentTypeLambda(
    private val items: List<Programme>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}

/*
 * Returns null for every movie item, so all items share one content type.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.VodItem

internal object VodNoneFn : (VodItem) -> Any? {
    override operator fun invoke(it: VodItem): Any? = null
}

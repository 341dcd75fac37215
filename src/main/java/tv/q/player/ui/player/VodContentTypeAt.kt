/*
 * Turns a per-item content-type function into an index-based one through items[it]. The result may
 * be null, as with VodNoneFn.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.VodItem

internal class VodContentTypeAt(private val contentType: (item: VodItem) -> Any?, private val items: List<VodItem>) :
    (Int) -> Any? {
    override operator fun invoke(it: Int): Any? =
        contentType(items[it])
}

/*
 * Caches the id order from the last VodSort.apply call, keyed by category, mode and revision, and
 * rebuilds the returned list from that order by id lookup.
 */
package tv.q.player.ui.vod

import tv.q.player.data.model.VodItem

/**
 * Remembers the last sorted id order so unchanged inputs keep their order.
 */
class VodBrowseOrder {
    private var context: Triple<String?, VodSort.Mode, Int>? = null
    private var ids: List<String> = emptyList()

    /**
     * Returns [items] sorted by [mode]. The previous order is reused while the
     * category, mode and revision are unchanged, the mode is not Playlist, and
     * the item ids are the same set.
     */
    @Synchronized
    fun arrange(items: List<VodItem>, mode: VodSort.Mode, category: String?, revision: Int = 0): List<VodItem> {
        if (items.isEmpty()) return emptyList()
        val nextContext = Triple(category, mode, revision)
        val byId = items.associateBy { it.id }
        // An equal size with every cached id present means the same ids, so a reshuffled input
        // with the same members comes back in the cached order.
        val reusable = context == nextContext &&
            mode != VodSort.Mode.Playlist &&
            ids.size == items.size &&
            ids.all(byId::containsKey)
        if (!reusable) {
            ids = VodSort.apply(items, mode).map(VodItem::id)
            context = nextContext
        }
        // Ids no longer present are dropped by mapNotNull.
        return ids.mapNotNull(byId::get)
    }
}

/*
 * Filters VOD items in one pass, after first working out which category IDs count as adult so that
 * each item's check is a set lookup.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Category
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem

// Visible (in-scope, unhidden, non-adult) VOD catalogue: items of the active playlist
// whose category is neither hidden nor, with parental control on, an adult category,
// and which don't look adult themselves while parental control is on.
fun visibleVod(
    all: List<VodItem>,
    hiddenCategoryIds: Set<String>,
    parentalEnabled: Boolean,
    allCategories: List<Category>,
    activePlaylist: Playlist?,
): List<VodItem> {
    // With parental control off, the adult-category set stays empty and the genre test is skipped,
    // so only the playlist and hidden-category checks can exclude items.
    val adultCategoryIds = if (parentalEnabled)
        allCategories.filter { it.name.looksAdult(null) }.mapTo(HashSet()) { it.id }
    else emptySet()
    return all.filter { v ->
        v.playlistId == activePlaylist?.id &&
            v.categoryId !in hiddenCategoryIds &&
            v.categoryId !in adultCategoryIds &&
            !(parentalEnabled && v.genre.looksAdult(v.name))
    }
}

/*
 * Hides or shows a batch of categories in one write. It reads all stored prefs, lets
 * CategoryAccess.bulkVisibility pick the rows to change, and upserts them only when there are any.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.CategoryPrefEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.MediaKind

/** Bulk visibility update; returns each changed category's visibility as it was before the write */
internal suspend fun QRepository.setCategoriesVisibleMap(
    categories: List<Category>,
    playlistId: String?,
    kind: MediaKind,
    visible: Boolean,
): Map<String, Boolean> {
    val current: List<CategoryPrefEntity> = prefs.allPrefs()
    val updated = CategoryAccess.bulkVisibility(
        categories, current, playlistId, kind, visible, System.currentTimeMillis(),
    )
    val byId = current.associateBy { it.categoryId }
    // Earlier visibility is the inverse of the stored hidden flag, and a category with no stored
    // row counts as visible: hidden=true maps to false, a missing row to true.
    val result = updated.associate { it.categoryId to !(byId[it.categoryId]?.hidden ?: false) }
    if (updated.isNotEmpty()) {
        prefs.upsertPrefs(updated)
    }
    return result
}

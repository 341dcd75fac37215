/*
 * Delegates to CategoryAccess.excluded, passing all three arguments through unchanged.
 */
package tv.q.player.data.repo

internal fun hiddenCategoryIds(
    allCategoryIds: Set<String>,
    hiddenCategoryIds: Set<String>,
    showHiddenCategories: Boolean,
): Set<String> = CategoryAccess.excluded(allCategoryIds, hiddenCategoryIds, showHiddenCategories)

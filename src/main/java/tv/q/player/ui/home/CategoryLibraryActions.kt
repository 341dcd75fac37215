/*
 * Wraps two callbacks: one builds a category's menu items, the other applies a chosen item id and
 * reports success.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Category
import tv.q.player.ui.menu.TvMenuItem

internal class CategoryLibraryActions(
    private val openMenu: (Category) -> List<TvMenuItem>,
    private val applyItem: (String) -> Boolean,
) {
    fun open(category: Category): List<TvMenuItem> = openMenu(category)

    fun apply(id: String): Boolean = applyItem(id)
}

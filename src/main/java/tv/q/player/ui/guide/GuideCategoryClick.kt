/*
 * Turns a category row into a no-argument callback that passes its id to onSelect.
 */
package tv.q.player.ui.guide

import tv.q.player.ui.browse.CatRow

class GuideCategoryClick(private val onSelect: (String) -> Unit, private val cat: CatRow) : () -> Unit {
    override fun invoke() = onSelect(cat.id)
}

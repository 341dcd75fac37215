/*
 * Holds the arguments of a category panel call and replays them through restartCategoryPanel when
 * invoked with a Composer and changed flags, passing a null title or nav on as null.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import tv.q.player.ui.nav.NavState

internal class CategoryPanelRestart(
    val items: List<CatRow>,
    val labels: Map<String, Int>,
    val title: String?,
    val nav: NavState?,
    val onSelect: (String) -> Unit,
    val isActive: Boolean,
    val onHover: (Int) -> Unit,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(p1: Composer, p2: Int) {
        restartCategoryPanel(items = items, labels = labels, title = title, nav = nav, onSelect = onSelect, isActive = isActive, onHover = onHover, index = index, count = count, composer = p1, changed = p2)
    }
}

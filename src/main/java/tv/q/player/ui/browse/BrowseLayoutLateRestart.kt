/*
 * Carries the same arguments as the other browse layout classes and replays them through
 * restartBrowseLayoutLate, so the Early and Late paths are separate function objects with
 * identical captured state.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import tv.q.player.ui.nav.NavState

internal class BrowseLayoutLateRestart(
    val items: List<CatRow>,
    val title: String,
    val nav: NavState?,
    val onSelect: (String) -> Unit,
    val onClick: () -> Unit,
    val header: ((Composer, Int) -> Unit)?,
    val footer: ((Composer, Int) -> Unit)?,
    val modifier: Modifier,
    val isActive: Boolean,
    val subtitle: String?,
    val isFocused: Boolean,
    val onLongClick: (() -> Unit)?,
    val leading: ((Composer, Int) -> Unit)?,
    val trailing: ((Composer, Int) -> Unit)?,
    val empty: ((Composer, Int) -> Unit)?,
    val isLoading: Boolean,
    val index: Int,
    val count: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * index, count and defaults are passed through untouched alongside the slot functions, and
     * only composer and changed come from the caller of invoke.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartBrowseLayoutLate(items = items, title = title, nav = nav, onSelect = onSelect, onClick = onClick, header = header, footer = footer, modifier = modifier, isActive = isActive, subtitle = subtitle, isFocused = isFocused, onLongClick = onLongClick, leading = leading, trailing = trailing, empty = empty, isLoading = isLoading, index = index, count = count, defaults = defaults, composer = p1, changed = p2)
    }
}

/*
 * Keeps the full argument set of a browse layout call, including the optional header, footer,
 * leading, trailing and empty slot functions, and replays it through restartBrowseLayout when
 * invoked with a Composer and changed flags.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import tv.q.player.ui.nav.NavState

internal class BrowseLayoutRestart(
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
     * A null slot function, nav or subtitle is passed on as null, p1 becomes composer and p2
     * becomes changed, and nothing is checked or transformed here.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartBrowseLayout(items = items, title = title, nav = nav, onSelect = onSelect, onClick = onClick, header = header, footer = footer, modifier = modifier, isActive = isActive, subtitle = subtitle, isFocused = isFocused, onLongClick = onLongClick, leading = leading, trailing = trailing, empty = empty, isLoading = isLoading, index = index, count = count, defaults = defaults, composer = p1, changed = p2)
    }
}

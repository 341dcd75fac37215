/*
 * Has the same field set as BrowseLayoutRestart but routes to restartBrowseLayoutEarly, so which
 * restart function runs depends only on which of the two classes was constructed.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import tv.q.player.ui.nav.NavState

internal class BrowseLayoutEarlyRestart(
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
     * Every stored field is forwarded by name with its captured value, while p1 and p2 supply the
     * Composer and changed flags for this replay.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartBrowseLayoutEarly(items = items, title = title, nav = nav, onSelect = onSelect, onClick = onClick, header = header, footer = footer, modifier = modifier, isActive = isActive, subtitle = subtitle, isFocused = isFocused, onLongClick = onLongClick, leading = leading, trailing = trailing, empty = empty, isLoading = isLoading, index = index, count = count, defaults = defaults, composer = p1, changed = p2)
    }
}

/*
 * Stores every argument of a browse input call and replays them in the same order through
 * restartBrowseInput whenever it is invoked with a Composer and changed flags.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class BrowseInputRestart(
    val title: String,
    val onChange: (String) -> Unit,
    val isEnabled: Boolean,
    val subtitle: String?,
    val onClick: () -> Unit,
    val isChecked: Boolean,
    val modifier: Modifier,
    val isFocused: Boolean,
    val onFocus: (String) -> Unit,
    val isSelected: Boolean,
    val position: Int,
    val isLoading: Boolean,
    val hint: String?,
    val index: Int,
    val count: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Fields are read on each call, so every replay sees the values captured at construction, and
     * only p1 and p2 vary.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartBrowseInput(title = title, onChange = onChange, isEnabled = isEnabled, subtitle = subtitle, onClick = onClick, isChecked = isChecked, modifier = modifier, isFocused = isFocused, onFocus = onFocus, isSelected = isSelected, position = position, isLoading = isLoading, hint = hint, index = index, count = count, defaults = defaults, composer = p1, changed = p2)
    }
}

/*
 * Draws the swatch at a given index of a lazy row. It looks up that index's tokens, marks the
 * swatch selected when the ids match, and reports that id when the swatch is clicked.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.q.player.ui.theme.QTokens

/** Per-item content slot. */
class ThemeSwatchRowItemContent(
    private val items: List<QTokens>,
    private val selectedId: String,
    private val onSelect: (String) -> Unit,
    private val previewOnFocus: Boolean,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val tokens = items[index]
        ThemeSwatch(
            tokens,
            tokens.id == selectedId,
            { onSelect(tokens.id) },
            previewOnFocus,
        )
    }
}

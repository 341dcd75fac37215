/*
 * Draws the category at index i inside a NavHighlightBox. The box shows as selected when the row's
 * id equals selectedId. It shows as focused when EpgCellStyle.categoryHighlighted accepts the nav
 * pane and category cursor for i. Tapping it passes the row to onSelect, and the row's content
 * comes from categoryRowContent.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens

class GuideCategoryRow(
    private val items: List<CatRow>,
    private val selectedId: String,
    private val filtersFocused: Boolean,
    private val nav: NavState,
    private val onSelect: (CatRow) -> Unit,
    private val movingCategoryId: String?,
    private val tokens: QTokens,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val c = items[i]
        val sel = c.id == selectedId
        // The focus highlight is always off while filtersFocused is true, whatever the nav cursor
        // says.
        val focus = !filtersFocused && EpgCellStyle.categoryHighlighted(nav.pane, nav.categoryIndex, i)
        // The click lambda is remembered per onSelect and row, so recomposition reuses it until
        // either changes.
        NavHighlightBox(sel, focus, remember(onSelect, c) { { onSelect(c) } },
            Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            categoryRowContent(c, movingCategoryId, selectedId, tokens)
        }
    }
}

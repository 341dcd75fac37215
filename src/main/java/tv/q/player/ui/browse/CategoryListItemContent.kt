/*
 * Renders one lazy list row by casting its item to CatRow, working out the selected and
 * highlighted states, and wrapping CategoryRowContent in a NavHighlightBox with a remembered click
 * handler.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens

internal class CategoryListItemContent(
    private val items: List<*>,
    private val selectedId: String,
    private val catActive: Boolean,
    private val nav: NavState,
    private val onSelect: (String) -> Unit,
    private val tokens: QTokens,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a CatRow, and any other element makes this cast throw.
        val cat = items.get(index) as CatRow
        val selected = cat.id == selectedId
        // A row is highlighted only when the panel is active and the nav cursor is on it: with
        // catActive true and categoryIndex 3, only index 3 is highlighted.
        val highlighted = catActive && nav.categoryIndex == index
        // One CategoryRowSelect is kept across recompositions until onSelect or cat changes.
        val onClick = remember(onSelect, cat) { CategoryRowSelect(onSelect, cat) }
        NavHighlightBox(selected, highlighted, onClick, Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            Box { CategoryRowContent(cat, selected, highlighted, tokens)(this) }
        }
    }
}

/*
 * Draws one category name as a single line of padded text inside a row box.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

internal class CategoryRowContent(
    private val cat: CatRow,
    private val selected: Boolean,
    private val highlighted: Boolean,
    private val tokens: QTokens,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // The colour is ice when the row is selected or highlighted and text only when it is
        // neither, while the weight is SemiBold only when selected, so a highlighted but
        // unselected row gets ice at Medium weight, and long names end in an ellipsis.
        Text(text = cat.name, modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), maxLines = 1, color = if (!selected && !highlighted) tokens.text else tokens.ice, fontSize = 14.sp, fontFamily = outfit, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium, overflow = TextOverflow.Ellipsis)
    }
}

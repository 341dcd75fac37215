/*
 * Draws a category name as one ellipsized line, styled by comparing the category's id with the
 * selected id and the moving id.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import tv.q.player.ui.browse.CatRow
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

class GuideCategoryLabel(private val cat: CatRow, private val movingCategoryId: String?, private val selectedId: String?, private val tokens: QTokens) {
    /**
     * Declared as a BoxScope extension, so it can only be called inside a Box content block.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // The two checks are independent: a category that is both moving and selected gets the
        // up-down arrow prefix plus the ice colour and SemiBold weight. Any other category uses
        // the text colour and Medium weight.
        Text(
            text = if (cat.id == movingCategoryId) "\u2195 " + cat.name else cat.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = if (cat.id == selectedId) tokens.ice else tokens.text,
            fontSize = 14.sp,
            fontWeight = if (cat.id == selectedId) FontWeight.SemiBold else FontWeight.Medium,
            fontFamily = outfit,
            overflow = TextOverflow.Ellipsis, maxLines = 1,
        )
    }
}

/*
 * Content for a Box that draws one text label. The label is padded 16 dp horizontally and 9 dp
 * vertically, drawn in the theme's text colour at 13 sp in the outfit font. The BoxScope receiver
 * is never used, so no align modifier is applied to the label.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

private class MovieDetailLayoutNavHighlightBox(private val tokens: QTokens, private val label: String) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            color = tokens.text,
            fontSize = 13.sp,
            fontFamily = outfit
        )
    }
}

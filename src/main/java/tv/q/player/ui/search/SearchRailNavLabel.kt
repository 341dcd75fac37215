/*
 * Draws a rail entry's text label in the outfit font at 14 sp, colored from tokens.text.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

internal class SearchRailNavLabel(
    private val tokens: QTokens,
    private val item: String,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Text(
            text = item,
            color = tokens.text,
            fontSize = 14.sp,
            fontFamily = outfit,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        )
    }
}

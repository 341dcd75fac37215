/*
 * Draws a short label as BoxScope content inside a highlight box of the upcoming strip, using the
 * theme text colour and the outfit font.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/** Label text inside a highlight box of the upcoming strip. */
internal class UpcomingStripLabel(
    private val tokens: QTokens,
    private val label: String,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(p1: BoxScope): Unit = with(p1) {
        // Padding of 10 dp horizontally and 5 dp vertically keeps the 12 sp text away from the
        // edges of the highlight box.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = tokens.text,
            fontFamily = outfit,
            fontSize = 12.sp,
        )
    }
}

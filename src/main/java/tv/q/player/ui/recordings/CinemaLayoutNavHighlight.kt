/*
 * Draws a banner for the highlighted recording inside a BoxScope: a thin red bar on the left and,
 * beside it, a stacked column. The column holds the page's heroWhen timing text, the hero's title
 * and, when present, its subtitle. The page supplies only the timing text and the hero row
 * supplies title and subtitle. The theme tokens set the title and subtitle colours, while the red
 * accent is fixed.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

internal class CinemaLayoutNavHighlight(
    private val `$page`: CinemaPage,
    private val `$hero`: RecordingsRow,
    private val `$tokens`: QTokens,
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun invoke(boxScope: BoxScope) {
        // The row fills the whole box the caller provides, with 16 dp side padding, and centres
        // its children vertically, so the 56 dp bar (4 × 14) sits at the middle of the box height.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Red accent bar
            Box(Modifier.width(4.dp).height((4 * 14).dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFE11D48)))
            // weight(1f) gives the column all the width left after the 4 dp bar, and the column's
            // own 16 dp start padding keeps the text clear of the bar; this bounded width is what
            // lets the title and subtitle ellipsize.
            Column(Modifier.padding(start = 16.dp).weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The timing label uses the same red as the bar, so the two read as one marker; it
                // is held to one line with no ellipsis set.
                Text(
                    text = `$page`.heroWhen,
                    fontFamily = outfit,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFFE11D48),
                    maxLines = 1
                )
                // The title is the largest text and is held to one line, ending with an ellipsis
                // when it is wider than the column.
                Text(
                    text = `$hero`.title,
                    fontFamily = outfit,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = `$tokens`.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank or whitespace-only subtitle is skipped rather than drawn as an empty
                // line, so the column then holds only two texts and stays vertically centred.
                if (`$hero`.subtitle.isNotBlank()) {
                    Text(
                        text = `$hero`.subtitle,
                        fontFamily = outfit,
                        fontSize = 13.sp,
                        color = `$tokens`.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

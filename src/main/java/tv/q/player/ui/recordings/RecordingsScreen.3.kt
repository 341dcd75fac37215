/*
 * Renders one focusable recording entry for the recordings screen by wrapping NavHighlightBox, so
 * focus drives the highlight and clicks go straight to the caller's onClick.
 */
package tv.q.player.ui.recordings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

// Draws a single recording line: a highlighted row with the title, an optional subtitle
// and an optional trailing label. A width of 0.dp makes the line fill the available width.
@Composable
private fun CinemaLine(row: RecordingsRow, focused: Boolean, trailing: String, width: Dp = 0.dp, onClick: () -> Unit) {
    val q = LocalQ.current
    // Selected is hard-wired to false, so only focus changes the highlight; the fixed 56.dp height
    // keeps every line the same height whether or not a subtitle shows.
    NavHighlightBox(
        selected = false,
        isFocused = focused,
        onClick = onClick,
        modifier = Modifier
            .then(if (width > 0.dp) Modifier.width(width) else Modifier.fillMaxWidth())
            .height(56.dp)
            .padding(vertical = 2.dp),
        cornerRadius = 10.dp,
    ) {
        Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column only the space left after the trailing label, so
            // long titles ellipsize instead of pushing the label off the row.
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text(row.title, color = q.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // A blank subtitle (empty or whitespace) is skipped, leaving the title alone and
                // centered vertically by the Row.
                if (row.subtitle.isNotBlank()) {
                    Text(row.subtitle, color = q.muted, fontSize = 12.sp, fontFamily = outfit, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            // The same blank check applies to the trailing label, which has no maxLines and so
            // keeps its full width.
            if (trailing.isNotBlank()) {
                Text(trailing, color = q.ice, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
            }
        }
    }
}

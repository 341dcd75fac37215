/*
 * Draws one guide row for a channel: a rounded logo tile, the channel name, and two columns giving
 * the current and following programme titles. Colours come from the LocalQ theme tokens, and
 * highlighted switches the name to the ice accent.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
internal fun GuideNowNextRow(channel: Channel, next: NowNext, highlighted: Boolean) {
    val tk = LocalQ.current
    // Logo and spacers take fixed width first; the rest splits by weights 1 : 1.2 : 1.2, so the
    // name gets about 29% and each title column about 35%.
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp))) {
            Artwork(url = channel.logo, contentDescription = channel.name, modifier = Modifier.fillMaxSize(), showFallback = true)
        }
        Spacer(Modifier.width(10.dp))
        Text(
            channel.name, modifier = Modifier.weight(1f),
            color = if (highlighted) tk.ice else tk.text,
            fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1.2f)) {
            Text("NOW", color = tk.ice, fontSize = 10.sp, fontFamily = outfit, letterSpacing = 1.5.sp)
            // A null now entry shows "Live", not a blank cell.
            Text(next.now?.title ?: "Live", color = tk.text, fontSize = 13.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1.2f)) {
            Text("NEXT", color = tk.muted, fontSize = 10.sp, fontFamily = outfit, letterSpacing = 1.5.sp)
            // A null next entry shows a dash in the same muted colour as its label.
            Text(next.next?.title ?: "—", color = tk.muted, fontSize = 13.sp, fontFamily = outfit, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

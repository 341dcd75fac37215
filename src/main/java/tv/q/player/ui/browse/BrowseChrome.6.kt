/*
 * Draws one live-channel row: a square logo tile, then the channel name with a progress bar, then
 * the current and next programme titles. The name and titles columns split the width left after
 * the tile and spacers in a 1.1 to 1.4 ratio. Colours come from the LocalQ theme, so the row
 * follows whichever palette is provided above it.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * The live top row: the channel logo + name + a progress bar and the current/next titles.
 */
@Composable private fun LiveChannelBody(channel: Channel, next: NowNext) {
    // Read once per composition; supplies the text, muted and ice colours used below.
    val q = LocalQ.current
    val now = next.now
    val later = next.next
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // channel tile
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(6.dp))) {
            // The logo fills the 42dp tile, and the parent's rounded clip trims its corners.
            Artwork(channel.logo, channel.name, Modifier.fillMaxSize(), fit = true)
        }
        Spacer(Modifier.width(10.dp))
        // name + progress
        Column(Modifier.weight(1.1f)) {
            Text(channel.name, color = q.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The progress bar appears only when a current programme exists; otherwise the column
            // holds just the name.
            if (now != null) {
                Spacer(Modifier.height(6.dp))
                // A 3dp translucent track spans the column's full width, so the filled part always
                // shows against it.
                Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x33FFFFFF))) {
                    // The fill width is a fraction of the track, so a progress of 0.25 colours a
                    // quarter of it.
                    Box(Modifier.fillMaxWidth(now.progress()).height(3.dp).background(q.ice))
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        // now / next (two lines)
        Column(Modifier.weight(1.4f)) {
            // With no current programme the first line reads "Live".
            Text(now?.title ?: "Live", color = q.text, fontSize = 13.sp, fontFamily = outfit,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // With no next programme the second line is empty text rather than being removed.
            Text(later?.let { "Next  " + it.title } ?: "", color = q.muted, fontSize = 12.sp, fontFamily = outfit,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

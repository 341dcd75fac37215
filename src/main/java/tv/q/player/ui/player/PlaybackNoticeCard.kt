/*
 * Draws a rounded, semi-opaque card for a playback notice, taking its title and detail text from
 * PlaybackNotices and its colors from the LocalQ theme tokens. The compact flag narrows the card,
 * shrinks the corners, padding and font, and drops the detail line.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/** Playback notice card; nothing is drawn for notices that are not visible. */
@Composable
fun PlaybackNoticeCard(notice: PlaybackNotice, modifier: Modifier = Modifier, compact: Boolean = false) {
    // Returns before reading the theme, so None and Connecting emit no layout at all and the
    // caller's space stays empty.
    if (!PlaybackNotices.visible(notice)) {
        return
    }
    val tokens = LocalQ.current
    // Width is capped rather than fixed, so short titles give a narrower card; clip comes before
    // background so the fill follows the rounded corners.
    Column(
        modifier
            .widthIn(max = if (compact) 300.dp else 460.dp)
            .clip(RoundedCornerShape(if (compact) 8.dp else 14.dp))
            .background(Color(0xED10151D))
            .padding(if (compact) 10.dp else 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            PlaybackNotices.title(notice),
            color = tokens.text,
            fontSize = if (compact) 12.sp else 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
        )
        // Compact mode shows only the title, so both the detail text and the 8dp gap above it are
        // skipped.
        if (!compact) {
            Spacer(Modifier.height(8.dp))
            Text(PlaybackNotices.detail(notice), color = tokens.muted, fontSize = 14.sp, fontFamily = outfit)
        }
    }
}

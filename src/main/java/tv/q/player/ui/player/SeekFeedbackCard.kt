/*
 * Draws a fixed-width seek overlay card with colours from the localQ theme: a title and a status
 * line stacked on the left, and the position on the right as formatted by PlayerHud.clock. The
 * releasing flag picks the status text, so the caller decides which phase the card shows.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

@Composable
fun SeekFeedbackCard(
    title: String,
    positionMs: Long,
    releasing: Boolean,
    modifier: Modifier = Modifier,
) {
    val q = localQ.current
    val shape = RoundedCornerShape(12.dp)

    // clip comes before background so the nearly opaque fill follows the rounded corners, and
    // border reuses the same shape so the outline matches.
    Row(
        modifier = modifier
            .width(420.dp)
            .clip(shape)
            .background(q.card.copy(alpha = .96f))
            .border(1.dp, q.ice.copy(alpha = .35f), shape)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives this column the width left after the spacer and clock, so a long title
        // wraps here instead of pushing the clock off the card.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = q.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = outfit,
            )
            Text(
                text = if (releasing) "Release to seek · Back cancels" else "Loading selected position",
                color = q.muted,
                fontSize = 11.sp,
                fontFamily = outfit,
            )
        }

        Spacer(Modifier.width(16.dp))

        // Largest and accented text, so the position stands out over the title.
        Text(
            text = PlayerHud.clock(positionMs),
            color = q.ice,
            fontSize = 23.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = outfit,
        )
    }
}

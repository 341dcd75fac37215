/*
 * Draws the guide header row for the focused channel: a logo when one exists, then the channel
 * name in a single weighted text. With no focused channel the title falls back to "TV Guide".
 * While movingChannelId is set, the name gets an arrow prefix.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

class GuideChromeChannelRow(
    private val focusedCh: Channel?,
    private val movingChannelId: String?,
    private val tokens: QTokens,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val ch = focusedCh
        // A null channel makes ch?.logo null, so the logo is drawn only for a focused channel with
        // a non-blank logo.
        if (!ch?.logo.isNullOrBlank())
            Artwork(ch?.logo, ch?.name ?: "TV Guide", Modifier.width(88.dp).height(36.dp),
                fit = true, transparent = true, noFallback = true, noCrossfade = true)
        // The weight makes the text take the width left after the logo and ellipsize on one line;
        // e.g. moving "News" shows "↕ News".
        Text(
            (if (movingChannelId != null) "↕ " else "") + (ch?.name ?: "TV Guide"),
            color = tokens.ice, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = outfit,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    } }
}

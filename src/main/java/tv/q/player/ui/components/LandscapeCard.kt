/*
 * A focusable 16:9 card with its title and an optional second line under the image. A channel
 * logo (isLogo) is fitted inside the card; other artwork fills it. Focus rings and lifts the card;
 * OK or a tap runs onClick.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
fun LandscapeCard(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isLogo: Boolean = false,
) {
    TitledCard(title, subtitle, onClick, modifier, 224.dp, 126.dp) {
        Artwork(imageUrl, title, if (isLogo) Modifier.padding(18.dp) else Modifier.fillMaxWidth(), fit = isLogo, transparent = isLogo)
    }
}

/** The card frame that posters and landscape cards share: a focusable surface above a title and subtitle. */
@Composable
internal fun TitledCard(
    title: String,
    subtitle: String?,
    onClick: () -> Unit,
    modifier: Modifier,
    width: Dp,
    height: Dp,
    art: @Composable () -> Unit,
) {
    val q = LocalQ.current
    val shape = RoundedCornerShape(q.cardRadius)
    Column(modifier.width(width)) {
        Surface(
            onClick,
            Modifier.fillMaxWidth().height(height),
            shape = ClickableSurfaceDefaults.shape(shape),
            colors = ClickableSurfaceDefaults.colors(q.card, q.text, q.card, q.text),
            scale = ClickableSurfaceDefaults.scale(focusedScale = q.contentScale),
            border = ClickableSurfaceDefaults.border(
                border = Border(BorderStroke(1.dp, q.stroke), shape),
                focusedBorder = Border(BorderStroke(q.outlineWidth, q.ice), shape),
            ),
            glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(Color.Transparent, 0.dp)),
        ) {
            art()
        }
        Text(title, Modifier.padding(top = 6.dp), color = q.text, fontSize = 13.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = q.muted, fontSize = 11.sp, fontFamily = outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * A pill-shaped chip with one label: it takes focus and clicks like a button, shows an ice tint
 * while selected, and fills with ice while focused.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

/**
 * The chip's look has three layers: the resting colours and 1 dp border depend on selected, while
 * focus replaces both with the same ice fill and thicker ice ring either way. A focused chip
 * therefore looks alike whether or not it is selected. The FocusRequester is attached only when
 * one is passed, so a screen can move D-pad focus to a chosen chip.
 */
@Composable
fun HubChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    val q = LocalQ.current
    // A 50 percent corner radius rounds the ends fully at any height the padding gives. The same
    // shape object feeds the surface and both borders, so the ring follows the pill outline.
    val shape = RoundedCornerShape(50)
    // Passing a transparent zero-size Glow replaces the Surface's default focus glow, leaving the
    // ring and the 1.05 lift as the only focus cues.
    Surface(
        onClick,
        if (focusRequester != null) modifier.focusRequester(focusRequester) else modifier,
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) q.ice.copy(alpha = 0.16f) else q.card.copy(alpha = 0.6f),
            contentColor = if (selected) q.ice else q.text,
            focusedContainerColor = q.ice,
            focusedContentColor = q.bg,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(1.dp, if (selected) q.ice.copy(alpha = 0.6f) else q.stroke), shape),
            focusedBorder = Border(BorderStroke(q.outlineWidth, q.ice), shape),
        ),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(Color.Transparent, 0.dp)),
    ) {
        // No colour is set here, so the text takes the Surface's content colour and switches to
        // q.bg when the chip fills with ice. The padding alone sets the chip's size, and one line
        // with the default overflow clips a long label rather than wrapping it.
        Text(
            label,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = outfit,
            maxLines = 1,
        )
    }
}

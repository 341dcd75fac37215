/*
 * One theme in the colour-scheme picker: a small card painted in the palette's background with its
 * swatch colour and name. The current theme is ringed; with previewOnFocus, focusing a swatch
 * already applies it, so the screen repaints in that theme while the user browses.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Glow
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

/**
 * Two palettes meet here: tokens paints the card, dot, name and selected ring, while the current
 * theme q draws only the focus ring. The focused ring thus always matches the theme on screen,
 * which with previewOnFocus is the theme just applied. onClick both applies a theme on click and
 * serves as the preview call on focus.
 */
@Composable
fun ThemeSwatch(
    tokens: QTokens,
    selected: Boolean,
    onClick: () -> Unit,
    previewOnFocus: Boolean,
    modifier: Modifier = Modifier,
) {
    // The active theme, read only for the focus ring width and colour, not for the card itself.
    val q = LocalQ.current
    val shape = RoundedCornerShape(12.dp)
    // The !selected check stops focus on the current theme from calling onClick again. It also
    // means that, with previewOnFocus, each swatch the D-pad passes over calls onClick once as it
    // gains focus. Resting, the card shows tokens.bg and focused tokens.surface, and a selected
    // swatch keeps a thicker tokens.ice border even without focus.
    Surface(
        onClick,
        modifier
            .width(112.dp)
            .height(72.dp)
            .onFocusChanged { if (it.isFocused && previewOnFocus && !selected) onClick() },
        shape = ClickableSurfaceDefaults.shape(shape),
        colors = ClickableSurfaceDefaults.colors(tokens.bg, tokens.text, tokens.surface, tokens.text),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(if (selected) q.outlineWidth else 1.dp, if (selected) tokens.ice else tokens.stroke), shape),
            focusedBorder = Border(BorderStroke(q.outlineWidth, q.ice), shape),
        ),
        glow = ClickableSurfaceDefaults.glow(focusedGlow = Glow(Color.Transparent, 0.dp)),
    ) {
        // Padding of 10 dp on the 112×72 dp card leaves room for the 18 dp dot and one line of the
        // name under it.
        Column(Modifier.padding(10.dp)) {
            Box(Modifier.size(18.dp).background(tokens.swatch, CircleShape))
            // The name is held to one line with default clipping, so a long display name is cut at
            // the card edge.
            Text(tokens.displayName, Modifier.padding(top = 8.dp), color = tokens.text, fontSize = 12.sp, fontFamily = outfit, maxLines = 1)
        }
    }
}

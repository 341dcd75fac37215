/*
 * Draws a fixed-height preview card for the given theme id. It fills the card with that theme's
 * palette and shows a lettered swatch, the palette's label with a fixed hint, and four dots of its
 * colours. The outer border and the dot outlines take their stroke from the theme now in use
 * through localQ, not from the previewed one.
 */
package tv.q.player.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.QPalettes
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/** Colour-scheme card: swatch, label and that theme's core colours in one row. */
@Composable
internal fun SettingsAppearancePreview(themeId: String) {
    // p is the previewed palette, and every colour inside the card comes from it.
    val p = QPalettes.of(themeId)
    // t is the active theme, used only for stroke colours so the outline matches the surrounding
    // screen.
    val t = localQ.current
    // clip comes before background so the fill is rounded, and padding comes last so it insets
    // only the content.
    Row(
        modifier = Modifier.fillMaxWidth().height(76.dp)
            .clip(RoundedCornerShape(14.dp)).background(p.bg)
            .border(1.dp, t.stroke, RoundedCornerShape(14.dp)).padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(42.dp).clip(RoundedCornerShape(10.dp)).background(p.card)
                .border(2.dp, p.ice, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("Q", color = p.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit) }
        // weight(1f) gives the text column whatever width the swatch and dots leave, which pushes
        // the dots to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(p.displayName, color = p.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
            Text("Current colour scheme · changes apply immediately", color = p.muted, fontSize = 11.sp, fontFamily = outfit)
        }
        // The dots run in the order bg, card, ice, text. The active stroke keeps a dot visible
        // when it matches the card's own background.
        listOf(p.bg, p.card, p.ice, p.text).forEach { c ->
            Box(Modifier.size(18.dp).clip(CircleShape).background(c).border(1.dp, t.stroke, CircleShape))
        }
    }
}

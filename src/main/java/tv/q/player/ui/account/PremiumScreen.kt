/*
 * Renders a static Premium information page as one full-screen Compose for TV column: a title, a
 * line on what is free and what is paid, a price line and a single chip. It holds no state of its
 * own, and the caller supplies onHome, which the chip calls, so navigation stays outside this
 * screen.
 */
package tv.q.player.ui.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import tv.q.player.ui.components.HubChip
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

/**
 * Explains what Premium covers and where it is bought; the only action is
 * going back to TV.
 */
@Composable
fun PremiumScreen(onHome: () -> Unit) {
    // Colours come from the LocalQ theme tokens read during composition, so the page follows
    // whatever palette the surrounding theme provides.
    val tokens = LocalQ.current
    // The background is applied before the padding, so the padded margin is tinted too. Children
    // stack from the top with 14 dp gaps and align to the start edge.
    Column(
        Modifier
            .fillMaxSize()
            .background(tokens.bg)
            .padding(horizontal = 48.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Premium",
            color = tokens.text,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Outfit,
        )
        Text(
            "Live TV from your playlist stays free. " +
                "Films, series and recordings need Premium.",
            color = tokens.text,
            fontSize = 16.sp,
            fontFamily = Outfit,
        )
        // The muted colour and smaller size set the price line apart from the two lines above it.
        Text(
            "Premium is £15 a year or £35 once, on up to 5 boxes. " +
                "Pay at player-site.example, then link this box.",
            color = tokens.muted,
            fontSize = 14.sp,
            fontFamily = Outfit,
        )
        // The chip is the screen's only interactive element, and clicking it calls onHome
        // directly.
        HubChip(
            label = "Back to TV",
            selected = true,
            onClick = onHome,
        )
    }
}

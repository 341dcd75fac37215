/*
 * Paints a fixed-height header backdrop from the current LocalQ tokens. A drawBehind pass lays
 * down the base gradient, the ring and the diagonal line, then the Box children stack on top in
 * order: optional cropped artwork with a left-to-right scrim, a bottom fade, and the accent rule.
 */
package tv.q.player.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * The layered page backdrop behind content screens — a vertical palette-aware
 * gradient, a faint ring top-right, optional artwork on the right that fades
 * into the background, and a short ice accent rule, all taken from [LocalQ].
 *
 * @param artworkUrl The artwork to show, or null for the gradient alone.
 */
@Composable
fun QBackdrop(artworkUrl: String? = null) {
    val c = LocalQ.current
    val context = LocalContext.current
    // Keyed on context and URL, so the request is rebuilt only when either one changes. A null URL
    // gives a null request, which skips the whole artwork branch below.
    val artwork = remember(context, artworkUrl) {
        artworkUrl?.let {
            ImageRequest.Builder(context)
                .data(it)
                .size(960, 540)
                .crossfade(false)
                .build()
        }
    }
    Box(
        Modifier.fillMaxWidth().height(330.dp).drawBehind {
            drawRect(Brush.verticalGradient(listOf(c.card.copy(alpha = 0.65f), c.bg)))
            // The ring centre sits at 82% across and 14% down. On a 1000×400 px strip that is
            // (820, 56), and radii of 272 and 220 px leave a 52 px band.
            val cx = size.width * 0.82f
            val cy = size.height * 0.14f
            val glow = c.ice.copy(alpha = 0.035f)
            // a background-coloured disc over the glow leaves only a faint ring
            drawCircle(glow, radius = size.height * 0.68f, center = Offset(cx, cy))
            // Must come after the glow circle; if it were drawn first, the glow would cover it and
            // show as a full tinted disc.
            drawCircle(c.bg, radius = size.height * 0.55f, center = Offset(cx, cy))
            // faint diagonal accent, right side
            val ix = size.width * 0.84f
            drawLine(
                c.ice.copy(alpha = 0.045f),
                start = Offset(ix, size.height * 0.30f),
                end = Offset(size.width * 0.96f, size.height * 0.80f),
                strokeWidth = 16.dp.toPx(),
            )
        },
    ) {
        if (artwork != null) {
            AsyncImage(
                model = artwork, contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).width(640.dp).fillMaxHeight(),
                contentScale = ContentScale.Crop,
            )
            // The scrim is solid background at the left edge, 96% at 32% across, 70% at 64%, and
            // 20% at the right edge, so the artwork shows clearly only toward the right.
            Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to c.bg, 0.32f to c.bg.copy(alpha = 0.96f), 0.64f to c.bg.copy(alpha = 0.70f), 1f to c.bg.copy(alpha = 0.20f))))
        }
        // Drawn with or without artwork, it fades to opaque background at the bottom so the strip
        // merges into the page beneath.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.45f to c.bg.copy(alpha = 0.24f), 1f to c.bg)))
        Box(Modifier.align(Alignment.BottomStart).padding(start = 20.dp).width(54.dp).height(1.dp).background(c.ice.copy(alpha = 0.28f)))
    }
}

/*
 * A faint film-grain texture drawn over a composable's content: a fixed scatter of light and dark
 * specks whose opacity is the given amount, so the grain stays still from frame to frame.
 */
package tv.q.player.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PointMode
import kotlin.random.Random

/** Overlays grain at [amount] opacity (0 draws none). */
fun Modifier.filmGrain(amount: Float): Modifier = drawWithCache {
    // One speck per 24×24 px cell, half light and half dark, from a fixed seed.
    val rnd = Random(7)
    val count = ((size.width * size.height) / 576f).toInt().coerceIn(0, 20_000)
    val light = ArrayList<Offset>(count / 2 + 1)
    val dark = ArrayList<Offset>(count / 2 + 1)
    repeat(count) {
        val p = Offset(rnd.nextFloat() * size.width, rnd.nextFloat() * size.height)
        if (rnd.nextBoolean()) light.add(p) else dark.add(p)
    }
    onDrawWithContent {
        drawContent()
        if (amount > 0f) {
            drawPoints(light, PointMode.Points, Color.White.copy(alpha = amount.coerceAtMost(1f)), strokeWidth = 1.5f)
            drawPoints(dark, PointMode.Points, Color.Black.copy(alpha = amount.coerceAtMost(1f)), strokeWidth = 1.5f)
        }
    }
}

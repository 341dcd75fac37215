/*
 * Draws a microphone icon in Compose from a few circles and lines, with every measure scaled from
 * the canvas size so its shape holds at any pixel density. The listening flag picks the filled or
 * outlined capsule and also selects the accessibility text from VoiceSearchChrome.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast
import tv.q.player.ui.search.VoiceSearchChrome

/** Microphone glyph for the voice-search button, drawn at 22dp. The capsule is filled
 *  solid while [listening] and outlined with horizontal grille strokes otherwise. */
@Composable
fun VoiceMicIcon(color: Color, listening: Boolean, modifier: Modifier = Modifier) {
    // The Canvas describes itself so accessibility services can announce the icon.
    val description = VoiceSearchChrome.contentDescription(listening)
    Canvas(
        modifier
            .size(22.dp)
            .semantics { contentDescription = description },
    ) {
        val s = size.width
        val h = size.height
        // Stroke is a tenth of the width with a 2px floor: a 22px canvas gets 2.2px, while a 15px
        // canvas gets 2px rather than 1.5px.
        val stroke = (s * 0.10f).coerceAtLeast(2f)
        val stroked = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val cx = s / 2f
        val capsule = s * 0.28f
        val mid = h * 0.36f

        // Mic capsule: a ring, solid when recording.
        drawCircle(
            color = color,
            radius = capsule,
            center = Offset(cx, mid),
            style = if (listening) Fill else stroked,
        )

        // Grille lines across the capsule, drawn only while idle.
        if (!listening) {
            // Three horizontal strokes, the outer two slightly shorter.
            for (arc in -1..1) {
                // The three rows sit at the capsule's centre and 0.32 capsule radii above and
                // below it.
                val y = mid + arc * capsule * 0.32f
                // The middle line reaches 0.42 of the radius each side and the outer two reach
                // 0.36, so all three stay inside the ring.
                val reach = capsule * (0.42f - abs(arc) * 0.06f)
                drawLine(
                    color,
                    start = Offset(cx, y).copy(x = cx - reach),
                    end = Offset(cx + reach, y),
                    strokeWidth = stroke * 0.7f,
                    cap = StrokeCap.Round,
                )
            }
        }

        // Stem from the capsule's foot down to the stand.
        val bottom = mid + capsule
        // At 22px the stem runs from 14.08 to 18.04. Its round cap carries it to about 19.1, which
        // overlaps the foot dot centred at 19.36, so the stand reads as one piece.
        val standY = h * 0.82f
        drawLine(
            color,
            start = Offset(cx, bottom),
            end = Offset(cx, standY),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )

        // Stand foot: a small dot below the stem.
        drawCircle(color, radius = s * 0.07f, center = Offset(cx, h * 0.88f))
    }
}

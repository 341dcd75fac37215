/*
 * Draws an 18 dp circular badge for a guide programme: a solid red dot when a recording is set,
 * otherwise a faintly tinted circle holding a green bell outline with a clapper dot. Each branch
 * sets its own accessibility description.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import tv.q.player.ui.theme.LiveOnAir

@Composable
fun ProgrammeReminderMark(recording: Boolean, modifier: Modifier = Modifier) {
    // The recording branch has no child content, so the colour alone marks it.
    if (recording) {
        Box(
            modifier = modifier
                .size(18.dp)
                .background(Color(0xFFE11D48), CircleShape)
                .semantics { contentDescription = "Recording set" },
        )
    } else {
        // One colour both tints the background at 12% alpha and strokes the icon, keeping the bell
        // readable on its own tint.
        val accent = LiveOnAir.Green
        Box(
            modifier = modifier
                .size(18.dp)
                .background(accent.copy(alpha = 0.12f), CircleShape)
                .semantics {
                    contentDescription = if (recording) "Reminder with recording set" else "Reminder set"
                },
            contentAlignment = Alignment.Center,
        ) {
            // Bell outline and clapper, laid out on a 24-unit grid
            Canvas(Modifier.size(14.dp)) {
                // s maps the 24-unit grid onto the canvas: at 14 dp, s ≈ 0.58 dp per unit, so the
                // stroke is about 1.17 dp wide.
                val s = size.minDimension / 24f
                val bell = Path().apply {
                    moveTo(5f * s, 17f * s)
                    lineTo(7f * s, 14f * s)
                    lineTo(7f * s, 9f * s)
                    // Control points at y=2 round the dome between x=7 and x=17, peaking at
                    // y=3.75.
                    cubicTo(7f * s, 2f * s, 17f * s, 2f * s, 17f * s, 9f * s)
                    lineTo(17f * s, 14f * s)
                    lineTo(19f * s, 17f * s)
                    // Closing returns to (5,17), drawing the rim's bottom edge.
                    close()
                }
                drawPath(
                    bell,
                    accent,
                    style = Stroke(
                        width = 2f * s,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
                // The clapper sits centred below the rim at (12,20).
                drawCircle(
                    accent,
                    radius = 1.8f * s,
                    center = Offset(12f * s, 20f * s),
                )
            }
        }
    }
}

/*
 * Draws the player toolbar icons, picking the shapes by an id string and laying them out on a
 * 32-unit grid. The private helpers line, outline and at scale grid coordinates by the unit u, so
 * each glyph grows and shrinks with the canvas.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun PlayerToolGlyph(id: String, c: Color) {
    Canvas(Modifier.size(27.dp)) {
        // Glyph coordinates are on a 32-unit grid scaled to the canvas.
        val u = size.minDimension / 32f
        // Each branch draws one glyph; an id that matches no branch leaves the 27dp box empty.
        when (id) {
            "fit" -> {
                // Eight segments make four corner brackets, leaving gaps from x 11 to 21 and y 12
                // to 20.
                line(c, 3f, 12f, 3f, 4f, u)
                line(c, 3f, 4f, 11f, 4f, u)
                line(c, 21f, 4f, 29f, 4f, u)
                line(c, 29f, 4f, 29f, 12f, u)
                line(c, 3f, 20f, 3f, 28f, u)
                line(c, 3f, 28f, 11f, 28f, u)
                line(c, 21f, 28f, 29f, 28f, u)
                line(c, 29f, 28f, 29f, 20f, u)
            }
            "vod" -> {
                outline(c, 2f, 6f, 28f, 20f, u)
                // Filled right-pointing triangle, centred at y 16 inside the frame that spans y 6
                // to 26.
                val unit = Path().apply {
                    moveTo(u * 13f, u * 11f)
                    lineTo(u * 22f, u * 16f)
                    lineTo(u * 13f, u * 21f)
                    close()
                }
                drawPath(unit, c)
            }
            "subs" -> {
                outline(c, 2f, 6f, 28f, 20f, u)
                line(c, 7f, 15f, 14f, 15f, u)
                line(c, 18f, 15f, 25f, 15f, u)
                line(c, 10f, 21f, 22f, 21f, u)
            }
            "audio" -> {
                val unit = Path().apply {
                    moveTo(u * 4f, u * 12f)
                    lineTo(u * 10f, u * 12f)
                    lineTo(u * 17f, u * 6f)
                    lineTo(u * 17f, u * 26f)
                    lineTo(u * 10f, u * 20f)
                    lineTo(u * 4f, u * 20f)
                    close()
                }
                drawPath(unit, c, style = Stroke(u * 2f))
                // Angles run clockwise from three o'clock, so a start of -65 with a sweep of 130
                // gives a right-facing arc in the box x 11 to 26, y 8 to 24.
                drawArc(
                    c, -65f, 130f, false, at(11f, 8f, u), Size(15f * u, 16f * u), style = Stroke(u * 2f)
                )
            }
            "multi" -> {
                outline(c, 2f, 7f, 13f, 18f, u)
                outline(c, 18f, 7f, 12f, 18f, u)
            }
            "start" -> {
                // The 290-degree sweep leaves a 70-degree gap across the top, and the corner at
                // (5, 5) sits beside the gap's left end.
                drawArc(
                    c, -65f, 290f, false, at(5f, 5f, u), Size(22f * u, 22f * u), style = Stroke(
                        u * 2f
                    )
                )
                line(c, 5f, 13f, 5f, 5f, u)
                line(c, 5f, 5f, 13f, 5f, u)
            }
            "recordings" -> {
                drawCircle(
                    c, 11f * u, at(16f, 16f, u), style = Stroke(u * 2f)
                )
                drawCircle(c, 5f * u, at(16f, 16f, u))
            }
            "channels" -> {
                // Each value is a row's y: a dot at x 5, then a bar from x 10 to 27.
                listOf(8f, 16f, 24f).forEach {
                    drawCircle(c, 1.6f * u, at(5f, it, u))
                    line(c, 10f, it, 27f, it, u)
                }
            }
        }
    }
}

/**
 * Strokes are 2.2 units, a little heavier than the 2-unit outlines.
 */
private fun DrawScope.line(c: Color, x1: Float, y1: Float, x2: Float, y2: Float, u: Float) = drawLine(
    c,
    at(x1, y1, u),
    at(x2, y2, u),
    strokeWidth = u * 2.2f
)

private fun DrawScope.outline(c: Color, x: Float, y: Float, w: Float, h: Float, u: Float) =
    drawRoundRect(
        c,
        at(x, y, u),
        Size(w * u, h * u),
        CornerRadius(u * 2.5f),
        style = Stroke(
            u * 2f
        )
    )

/**
 * Grid point to pixels: with a 64-pixel canvas u is 2, so (29, 4) becomes (58, 8).
 */
private fun at(x: Float, y: Float, u: Float) = Offset(x * u, y * u)

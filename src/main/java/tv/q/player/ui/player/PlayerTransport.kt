/*
 * Draws the round transport-control buttons of a player row and picks which five glyphs that row
 * shows. TransportButton chooses its fill and glyph colours from the active flag and clips itself
 * to a circle. It then draws the glyph on a smaller centred Canvas, using the triangle and bar
 * helpers below. All glyph geometry is given as fractions of that canvas's width and height, so
 * every glyph scales with glyphSize.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp

/**
 * Renders one glyph button; the caller decides which button is active and supplies the outer
 * modifier, which is applied before size, clip and background.
 */
@Composable
fun TransportButton(
    glyph: TransportGlyph,
    active: Boolean,
    activeColor: Color,
    glyphColor: Color,
    glyphSize: Dp,
    modifier: Modifier = Modifier,
) {
    // Inactive buttons get a fixed translucent white fill whatever activeColor is.
    val bg = if (active) activeColor else Color(0x33FFFFFF)
    // An active button always draws its glyph in a fixed dark colour to contrast with activeColor,
    // so glyphColor only affects inactive buttons.
    val fg = if (active) Color(0xFF0B0D10) else glyphColor
    Box(
        modifier = modifier
            .size(glyphSize)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph canvas is 46% of the button and is centred by contentAlignment; for example, a
        // 48dp button gives about a 22dp canvas.
        Canvas(modifier = Modifier.size(glyphSize * 0.46f)) {
            val w = size.width
            val h = size.height
            when (glyph) {
                // Glyph geometry:
                //   quick back/fwd: three small triangles in a row
                //   skipPrevious: bar + triangle pointing left
                //   rewind:       two triangles pointing left (◀◀)
                //   pause:        two parallel bars
                //   play:         triangle pointing right
                //   forward:      two triangles pointing right (▶▶)
                //   skipNext:     triangle pointing right + bar
                TransportGlyph.QuickBack, TransportGlyph.QuickFwd -> {
                    // The three triangles are each 29% wide and start at 2%, 34% and 65%, so they
                    // end at 31%, 63% and 94%, leaving small gaps between them.
                    for (frac in listOf(0.02f, 0.34f, 0.65f)) {
                        if (glyph == TransportGlyph.QuickBack) {
                            drawTriangleLeft(this, h, fg, w * frac, w * 0.29f)
                        } else {
                            drawTriangle(this, h, fg, w * frac, w * 0.29f)
                        }
                    }
                }
                // The bar covers 0–14% of the width, and the left-pointing triangle spans 28–100%.
                TransportGlyph.SkipBack -> {
                    drawBar(this, fg, w, h, 0f)
                    drawTriangleLeft(this, h, fg, w * 0.28f, w * 0.72f)
                }
                // Each triangle is 52% wide; the second starts at 46%, so they overlap by 6% and
                // end at 98%.
                TransportGlyph.Rewind -> {
                    drawTriangleLeft(this, h, fg, 0f, w * 0.52f)
                    drawTriangleLeft(this, h, fg, w * 0.46f, w * 0.52f)
                }
                // Both bars are 28% wide, at 12–40% and 60–88%, which leaves equal 12% margins on
                // the sides.
                TransportGlyph.Pause -> {
                    drawRect(
                        color = fg,
                        topLeft = androidx.compose.ui.geometry.Offset(w * 0.12f, 0f),
                        size = androidx.compose.ui.geometry.Size(w * 0.28f, h),
                    )
                    drawRect(
                        color = fg,
                        topLeft = androidx.compose.ui.geometry.Offset(w * 0.60f, 0f),
                        size = androidx.compose.ui.geometry.Size(w * 0.28f, h),
                    )
                }
                TransportGlyph.Play -> {
                    // The triangle spans 12–90% of the width, with its tip at mid-height.
                    drawTriangle(this, h, fg, w * 0.12f, w * 0.78f)
                }
                TransportGlyph.Forward -> {
                    drawTriangle(this, h, fg, 0f, w * 0.52f)
                    drawTriangle(this, h, fg, w * 0.46f, w * 0.52f)
                }
                // This mirrors SkipBack, with the triangle at 0–72% and the bar at 86–100%.
                TransportGlyph.SkipFwd -> {
                    drawTriangle(this, h, fg, 0f, w * 0.72f)
                    drawBar(this, fg, w, h, w * 0.86f)
                }
            }
        }
    }
}

/**
 * Fills a right-pointing triangle of full canvas height, with its flat side at x and its tip at (x
 * + width, h / 2).
 */
private fun drawTriangle(
    scope: DrawScope,
    h: Float,
    color: Color,
    x: Float,
    width: Float,
) {
    val path = Path().apply {
        moveTo(x, 0f)
        lineTo(x + width, h / 2f)
        lineTo(x, h)
        close()
    }
    scope.drawPath(path, color)
}

/**
 * The mirror of drawTriangle: the flat side is at x + width and the tip is at (x, h / 2).
 */
private fun drawTriangleLeft(
    scope: DrawScope,
    h: Float,
    color: Color,
    x: Float,
    width: Float,
) {
    val path = Path().apply {
        moveTo(x + width, 0f)
        lineTo(x, h / 2f)
        lineTo(x + width, h)
        close()
    }
    scope.drawPath(path, color)
}

/**
 * The bar is always 14% of the canvas width and full height, and x is its left edge.
 */
private fun drawBar(scope: DrawScope, color: Color, w: Float, h: Float, x: Float) {
    scope.drawRect(
        color = color,
        topLeft = androidx.compose.ui.geometry.Offset(x, 0f),
        size = androidx.compose.ui.geometry.Size(w * 0.14f, h),
    )
}

/** Buttons we expose for the row; [live] does not change the list. */
fun transportGlyphs(paused: Boolean, live: Boolean = true): List<TransportGlyph> = listOf(
    TransportGlyph.SkipBack,
    TransportGlyph.Rewind,
    if (paused) TransportGlyph.Play else TransportGlyph.Pause,
    TransportGlyph.Forward,
    TransportGlyph.SkipFwd,
)

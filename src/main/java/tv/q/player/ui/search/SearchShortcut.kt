/*
 * Draws a right-aligned search pill: a full-width row pushes a rounded highlight box to its end,
 * and inside it a padded row places a canvas-drawn magnifier, a title and a muted subtitle. Colors
 * come from the theme tokens read once at the top, while the highlight state and click handler
 * come from the caller.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.localQ
import tv.q.player.ui.theme.outfit

/**
 * The "Search" entry pill, right-aligned in a full-width row: a [NavHighlightBox]
 * holding a magnifier glyph and its labels.
 *
 * @param highlighted Whether this entry is shown highlighted.
 * @param onOpen Invoked when the entry is activated.
 */
@Composable
fun SearchShortcut(
    highlighted: Boolean,
    onOpen: () -> Unit,
) {
    val tokens = localQ.current
    // The row fills the width and uses End arrangement, so the pill sits at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is never selected, so its look follows the highlighted flag passed in.
        NavHighlightBox(
            selected = false,
            focused = highlighted,
            onClick = onOpen,
            cornerRadius = 12.dp,
        ) {
            Row(
                modifier =
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A tiny magnifier glyph drawn in the ice color: a ring and a handle.
                val onDraw: DrawScope.() -> Unit =
                    remember(tokens) {
                        {
                            // The draw lambda is remembered per tokens instance. The stroke is
                            // converted to pixels on each draw with the scope's density, so at
                            // density 2 it is 4px.
                            val stroke = 2.dp.toPx()
                            // On the 18dp canvas at density 2, which is 36px, the centre is at
                            // (14.04, 14.04) and the radius is 10.44px.
                            drawCircle(
                                color = tokens.ice,
                                radius = size.width * 0.29f,
                                center = Offset(size.width * 0.39f, size.height * 0.39f),
                                style = Stroke(width = stroke),
                            )
                            // The handle runs along the diagonal from 0.61 to 0.91. The ring
                            // crosses that diagonal at 0.39 + 0.29/√2 ≈ 0.595, so the handle
                            // starts just past the ring: 21.96px against 21.42px.
                            drawLine(
                                color = tokens.ice,
                                start = Offset(size.width * 0.61f, size.height * 0.61f),
                                end = Offset(size.width * 0.91f, size.height * 0.91f),
                                strokeWidth = stroke,
                            )
                        }
                    }
                // The canvas is square, so the width-based radius and the per-axis fractions keep
                // the glyph symmetric.
                Canvas(modifier = Modifier.size(18.dp), onDraw = onDraw)
                Text(
                    text = "Search",
                    color = tokens.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = outfit,
                )
                // The subtitle is smaller and uses the muted color, and it follows the title with
                // the row's 10dp spacing.
                Text(
                    text = "TV · Movies · Series",
                    color = tokens.muted,
                    fontSize = 11.sp,
                    fontFamily = outfit,
                )
            }
        }
    }
}

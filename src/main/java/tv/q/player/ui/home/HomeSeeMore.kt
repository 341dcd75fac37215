/*
 * Draws the placeholder art for a "see more" tile as three layers in one Box: a muted caption at
 * the top, a ringed right-pointing arrow in the middle, and the section's label at the bottom.
 * Each child places itself with its own align, so the Box's TopStart alignment has no visible
 * effect, and the caller's modifier sets the tile's size. All colours come from the LocalQ theme
 * tokens.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
fun SeeMorePosterArt(section: SeeMoreSection, modifier: Modifier = Modifier) {
    val tokens = LocalQ.current
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = "SEE ALL",
            color = tokens.muted,
            fontFamily = outfit,
            fontSize = 9.sp,
            letterSpacing = 1.3.sp,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 13.dp),
        )
        // The clip comes before the border so the ring and anything inside share the same 45dp
        // circle, leaving about 10.5dp on each side of the 24dp arrow canvas.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(45.dp)
                .clip(CircleShape)
                .border(1.dp, tokens.ice.copy(alpha = 0.65f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(Modifier.size(24.dp)) {
                // Arrow drawn on a 24-unit grid scaled to the canvas width.
                val unit = size.width / 24f
                // On a 24dp canvas one unit is 1dp, so at density 2 a unit is 2px and the stroke
                // is 4.2px wide.
                val midY = unit * 12f
                val strokeWidth = unit * 2.1f
                // This is the shaft, from x 4 to the tip at x 19 along the vertical middle.
                drawLine(
                    tokens.ice,
                    Offset(4f * unit, midY),
                    Offset(unit * 19f, midY),
                    strokeWidth,
                    StrokeCap.Round,
                )
                // The two heads start at (13,6) and (13,18) and meet at the tip (19,12), and the
                // round caps close the joint.
                drawLine(
                    tokens.ice,
                    Offset(unit * 13f, 6f * unit),
                    Offset(unit * 19f, midY),
                    strokeWidth,
                    StrokeCap.Round,
                )
                drawLine(
                    tokens.ice,
                    Offset(unit * 13f, unit * 18f),
                    Offset(unit * 19f, midY),
                    strokeWidth,
                    StrokeCap.Round,
                )
            }
        }
        // Only the label comes from the section and sits 14dp above the tile's bottom edge.
        Text(
            text = section.label,
            color = tokens.text,
            fontFamily = outfit,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 14.dp),
        )
    }
}

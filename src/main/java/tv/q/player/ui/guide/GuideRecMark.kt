/*
 * Draws a fixed 22dp red circle with a centred white 8sp "REC" label. The circle also carries a
 * "REC" content description for accessibility.
 */
package tv.q.player.ui.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.theme.outfit

/**
 * The guide's recording mark — a filled red 22dp disc carrying a white "REC"
 * label.
 */
@Composable
fun GuideRecMark(modifier: Modifier = Modifier) {
    Box(
        modifier =
            modifier.size(22.dp).background(Color(0xFFE11D48), CircleShape).semantics {
                contentDescription = "REC"
            },
        contentAlignment = Alignment.Center,
    ) {
        // An 8sp label is small enough to fit inside the 22dp disc. The Box's centre alignment
        // places it in the middle.
        Text(
            text = "REC",
            color = Color.White,
            fontSize = 8.sp,
            fontFamily = outfit,
        )
    }
}

/*
 * Draws a My List action as a card: a rounded 16:9 gradient panel holding a fixed header label,
 * the action's art label and an arrow, with the action's title and muted description stacked
 * below. Only the panel sits inside NavHighlightBox, so focus and clicks are handled there, while
 * the caller supplies the width and whether the card is focused. All colours, the corner radius
 * and the font come from the current LocalQ tokens.
 */
package tv.q.player.ui.mylist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
fun MyListActionCard(
    action: MyListAction,
    width: Dp,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalQ.current
    Column(Modifier.width(width), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // 16:9 artwork area
        NavHighlightBox(false, focused, onClick, Modifier.fillMaxWidth().height(width * 9f / 16f), tokens.cardRadius) {
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(tokens.cardRadius)).background(Brush.linearGradient(listOf(tokens.surface, tokens.card, tokens.ice.copy(alpha = .30f)))),
                contentAlignment = Alignment.TopStart,
            ) {
                // The three texts share one Box and are placed by alignment: the header at
                // top-left, the art label centred vertically at the left and the arrow at
                // bottom-right.
                Text("MY LIST  /  Q", Modifier.align(Alignment.TopStart).padding(14.dp), color = tokens.muted, fontSize = 10.sp, letterSpacing = 1.sp, fontFamily = outfit)
                Text(action.artLabel, Modifier.align(Alignment.CenterStart).padding(start = 15.dp), color = tokens.text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = outfit)
                Text("→", Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 5.dp), color = tokens.ice, fontSize = 28.sp, fontFamily = outfit)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Title and description fill the column width, so long text wraps inside the card rather
        // than widening it.
        Text(action.title, Modifier.fillMaxWidth(), color = tokens.text, fontSize = 13.sp, fontFamily = outfit)
        Spacer(Modifier.height(3.dp))
        Text(action.description, Modifier.fillMaxWidth(), color = tokens.muted, fontSize = 12.sp, fontFamily = outfit)
    }
}

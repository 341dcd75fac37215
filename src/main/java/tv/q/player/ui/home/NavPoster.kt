/*
 * A 2:3 poster card for rows that the D-pad drives through NavState instead of Compose focus:
 * [focused] draws the highlight, a tap runs onClick. The title and an optional second line (year)
 * sit under the image.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.ui.components.Artwork
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

@Composable
fun NavPoster(
    title: String,
    year: String?,
    img: String?,
    onClick: () -> Unit,
    focused: Boolean,
    width: Dp = 132.dp,
) {
    val q = LocalQ.current
    Column(Modifier.width(width).padding(4.dp)) {
        NavHighlightBox(false, focused, onClick, Modifier.fillMaxWidth().height(width * 1.5f)) {
            Artwork(img, title, Modifier.fillMaxWidth())
        }
        Text(title, Modifier.padding(top = 6.dp), color = q.text, fontSize = 13.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (!year.isNullOrBlank()) {
            Text(year, color = q.muted, fontSize = 11.sp, fontFamily = Outfit, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

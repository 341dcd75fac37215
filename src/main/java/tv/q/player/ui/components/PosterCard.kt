/*
 * A focusable 2:3 poster card with its title and an optional second line (year) under the image.
 * Focus rings and lifts it; OK or a tap runs onClick.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PosterCard(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TitledCard(title, subtitle, onClick, modifier, 132.dp, 198.dp) {
        Artwork(imageUrl, title, Modifier.fillMaxWidth())
    }
}

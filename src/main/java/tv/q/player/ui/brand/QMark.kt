/*
 * Draws the Q logo from a raster drawable, scaled with ContentScale.Fit so it keeps its aspect
 * ratio inside whatever size the caller's modifier gives.
 */
package tv.q.player.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import tv.q.player.R

/** The Q mark, drawn from the raster logo. */
@Composable
fun QMark(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.q_logo),
        contentDescription = null,   // decorative
        contentScale = ContentScale.Fit,
        modifier = modifier,
    )
}

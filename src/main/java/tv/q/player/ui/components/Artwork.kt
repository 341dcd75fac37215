/*
 * Loads a poster, backdrop or logo with Coil. The URL and any fallback URLs go through
 * ArtworkPad.usable; when one fails to load the next is tried, and the one that loads is reported
 * through onActiveUrl. With none left, the title is shown on the card (or the Q mark when the title
 * is not to be shown), unless noFallback leaves the box empty.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.outfit

@Composable
fun Artwork(
    url: String?,
    label: String,
    modifier: Modifier = Modifier,
    /** Fit the whole image in the box (logos) instead of cropping it to fill (posters). */
    fit: Boolean = false,
    /** Show the title when no image loads; false shows the Q mark. */
    showLabel: Boolean = true,
    fallbackUrls: List<String> = emptyList(),
    onActiveUrl: ((String?) -> Unit)? = null,
    /** No card colour behind the image. */
    transparent: Boolean = false,
    /** Leave the box empty when no image loads. */
    noFallback: Boolean = false,
    noCrossfade: Boolean = false,
) {
    val q = LocalQ.current
    val context = LocalContext.current
    val candidates = remember(url, fallbackUrls) {
        (listOf(url) + fallbackUrls).mapNotNull(ArtworkPad::usable).distinct()
    }
    var index by remember(candidates) { mutableIntStateOf(0) }
    val current = candidates.getOrNull(index)
    Box(modifier.let { if (transparent) it else it.background(q.card) }, contentAlignment = Alignment.Center) {
        if (current != null) {
            val request = remember(context, current, noCrossfade) {
                ImageRequest.Builder(context).data(current).crossfade(!noCrossfade).build()
            }
            AsyncImage(
                model = request,
                contentDescription = label,
                modifier = Modifier.fillMaxSize(),
                contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                onSuccess = { onActiveUrl?.invoke(current) },
                onError = {
                    index += 1
                    if (index >= candidates.size) onActiveUrl?.invoke(null)
                },
            )
        } else if (!noFallback) {
            if (showLabel && label.isNotBlank()) {
                Text(
                    label,
                    Modifier.padding(8.dp),
                    color = q.muted,
                    fontSize = 13.sp,
                    fontFamily = outfit,
                    textAlign = TextAlign.Center,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                QMark(Modifier.size(28.dp))
            }
        }
    }
}

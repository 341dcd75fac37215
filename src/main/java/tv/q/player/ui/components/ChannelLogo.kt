/*
 * Draws a channel logo in a box, loading its bitmap off the composition and falling back to a
 * brand mark. The source is first passed through ArtworkPad.usable, and the result keys a produced
 * LogoFrame. That frame starts empty on every new URL and is replaced exactly once when loading
 * ends. A separate effect then reports which source actually produced a bitmap.
 */
package tv.q.player.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import tv.q.player.net.ChannelLogos
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.theme.LocalQ

@Composable
fun ChannelLogo(
    source: String?,
    name: String,
    modifier: Modifier = Modifier,
    onLoadedSource: (String?) -> Unit = {},
    bare: Boolean = false,
) {
    val context = LocalContext.current
    val q = LocalQ.current
    val url = ArtworkPad.usable(source)
    // A new source gets fresh state instead of showing the previous logo while loading.
    val result by key(url) {
        produceState(LogoFrame(), url) {
            value = LogoFrame()
            val bitmap = try {
                url?.let { ChannelLogos.bitmap(context, it) }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                null
            }
            value = LogoFrame(bitmap, true)
        }
    }
    // The caller gets the URL only after a bitmap exists, and null otherwise, including while the
    // logo is still loading.
    LaunchedEffect(url, result) { onLoadedSource(url.takeIf { result.bitmap != null }) }
    Box(modifier.let { if (bare) it else it.background(q.card) }, contentAlignment = Alignment.Center) {
        val bitmap = result.bitmap
        // While loading is unfinished neither branch matches, so only the empty box, carded unless
        // bare, is drawn.
        when {
            bitmap != null -> Image(
                bitmap = bitmap,
                contentDescription = name,
                modifier = Modifier.fillMaxSize().padding(if (bare) 0.dp else 1.dp),
                contentScale = ContentScale.Fit,
            )
            result.finished -> QMark(Modifier.size(if (bare) 22.dp else 72.dp))
        }
    }
}

/*
 * Starts cache warming from composition, keyed on its inputs so that the work runs again only when
 * they change.
 */
package tv.q.player.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import tv.q.player.net.ChannelLogos

/**
 * Warm the cache before artwork is needed.
 *
 * Posters are handed to [PosterWarm]. Channel logos use [ChannelLogos.warm]
 * after a short delay, limited to the first 17 URLs.
 */
@Composable
fun ArtworkPrefetch(
    urls: List<String>,
    size: Int = 128,
    limit: Int = size,
    /** true = channel logos. false/default = posters. */
    channelLogos: Boolean = false,
) {
    val context = LocalContext.current
    // A change to any of the four keys cancels the running effect and starts a new one. If that
    // happens during the 100 ms wait, the pending logo warm is dropped.
    LaunchedEffect(urls, size, limit, channelLogos) {
        if (!channelLogos) {
            PosterWarm.enqueue(context, urls)
            return@LaunchedEffect
        }
        delay(100L)
        ChannelLogos.warm(context, urls.take(17))
    }
}

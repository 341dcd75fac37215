/*
 * Fetches a missing plot for a movie or series at most once for each playlist and item pair, after
 * a short wait, and only while that playlist is still active. The attempted set persists across
 * calls and takes a key only just before the refresh. A failed or cancelled refresh removes the
 * key again so a later call retries.
 */
package tv.q.player.ui.home

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

class HomeSynopsisLoader(
    private val activePlaylistId: suspend () -> String?,
    private val refresh: suspend (String) -> Unit,
) {
    private val attempted = mutableSetOf<Pair<String, String>>()

    suspend fun load(item: VodItem?) {
        if (item == null || item.kind !in listOf(MediaKind.MOVIE, MediaKind.SERIES)) return
        if (!item.plot.isNullOrBlank()) return
        val key = item.playlistId to item.id
        if (key in attempted) return
        // The wait lets a cancelled call stop before any refresh, and the playlist and set are
        // checked again afterwards.
        delay(300)
        if (activePlaylistId() != item.playlistId || !attempted.add(key)) return
        try {
            refresh(item.id)
            // This throws if the call was cancelled during the refresh, so the key is dropped.
            coroutineContext.ensureActive()
        } catch (cancelled: CancellationException) {
            attempted -= key
            throw cancelled
        } catch (_: Exception) {
            // Forget the attempt so a later load can retry.
            attempted -= key
        }
    }
}

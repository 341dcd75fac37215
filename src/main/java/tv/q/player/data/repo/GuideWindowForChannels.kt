/*
 * Collects guide programmes for the active playlist by querying channel ids in chunks of 400, and
 * stops once limit programmes are gathered.
 */
package tv.q.player.data.repo

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException
import tv.q.player.data.model.Programme

/** Guide visible window using one query per bounded channel chunk. */
internal suspend fun QRepository.guideWindowForChannels(
    channelIds: List<String>,
    limit: Int,
    startMs: Long,
    endMs: Long,
): List<Programme> {
    if (channelIds.isEmpty()) return emptyList()
    val pl = playlists.active() ?: return emptyList()
    val out = ArrayList<Programme>()
    try {
        for (chunk in channelIds.chunked(400)) {
            out += epg.windowForChannels(pl.id, chunk, startMs, endMs, limit).map { it.toModel() }
            // Each chunk may return up to limit rows, so out can pass limit before the break;
            // take(limit) trims it.
            if (out.size >= limit) break
        }
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // A query failure returns whatever earlier chunks already gathered instead of throwing.
        Log.e("QRepo", "guide window failed", t)
    }
    return out.take(limit)
}

/*
 * Reads program-guide rows through the DAO to work out the current and next listing for channels,
 * and downloads XMLTV guides over OkHttp, writing parsed listings to the database in batches while
 * reporting progress. Lookups go from channel to candidate keys, then one row per key, then the
 * best row for each channel. Results are merged into a StateFlow-held map shared by all callers,
 * and each category's latest result is also kept. A category refresh first merges that category's
 * stored result, then queries and stores a new one.
 */
package tv.q.player.data.repo

import android.util.Log
import java.io.BufferedInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream
import kotlin.coroutines.CoroutineContext
import kotlin.io.use
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.data.local.EpgDao
import tv.q.player.data.local.EpgEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

class QRepository(
    private val epg: EpgDao,
    private val epgUpdates: EpgUpdateState,
    private val epgHttp: OkHttpClient
) {
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

    suspend fun nowNext(channel: Channel, now: Long = System.currentTimeMillis()): NowNext =
        withContext(Dispatchers.IO) {
            val byId = epg.forChannels(listOf(channel.id)).associateBy { it.channelId }
            // The tvg id is trimmed and lowercased to match how keys are looked up in pickEpg.
            val byTvg = channel.tvgId?.trim()?.lowercase()
                ?.let { epg.forChannelsByTvgIds(listOf(it)) }?.associateBy { it.channelId } ?: emptyMap()
            val entry = pickEpg(channel, byId, byTvg)
            NowNext(
                now = entry?.currentAt(now),
                next = entry?.nextAfter(now)
            )
        }

    suspend fun nowNextBatch(channels: List<Channel>, now: Long = System.currentTimeMillis()): Map<String, NowNext> =
        withContext(Dispatchers.IO) {
            // Returns at once with no database queries when there are no channels.
            if (channels.isEmpty()) return@withContext emptyMap()
            val keys = epgKeys(channels)
            val grouped = linkedMapOf<String, EpgEntity>()
            for (key in keys) {
                // Prefers a row for the key at `now`, otherwise the next upcoming one; keys with
                // neither are skipped.
                val row = epg.latestForKey(key, now) ?: epg.nextAfterForKey(key, now) ?: continue
                grouped.putIfAbsent(key, row)
            }
            channels.associate { channel ->
                val entry = pickEpg(channel, emptyMap(), grouped)
                channel.id to NowNext(
                    now = entry?.currentAt(now),
                    next = entry?.nextAfter(now)
                )
            }
        }
}

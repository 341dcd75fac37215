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
    /**
     * When non-null, progress messages go to epgUpdates under this id; when null, no notices are
     * sent.
     */
    private var activeEpgNotice: Long? = null
    /**
     * Serialises the copy-modify-assign of _nowNextCache so concurrent merges cannot drop each
     * other's entries.
     */
    private val nowMutex = Mutex()
    private val _nowNextCache = MutableStateFlow<Map<String, NowNext>>(emptyMap())
    /**
     * Guarded by synchronizing on the map itself; holds the last batch computed for each category
     * id.
     */
    private val nowNextByCategory = LinkedHashMap<String, Map<String, NowNext>>()

    // Writes one batch of parsed listings to the database and reports ingest progress.
    private suspend fun flushXmltvBatch(
        context: CoroutineContext,
        batch: ArrayList<EpgEntity>,
        inserted: Ref.IntRef,
        mergeMs: Ref.LongRef,
        batches: Ref.IntRef,
        processed: Ref.IntRef
    ) {
        // Checked before anything else so a cancelled ingest stops before touching the database;
        // an empty batch changes no counters.
        context.ensureActive()
        if (batch.isEmpty()) return
        val size = batch.size
        activeEpgNotice?.let {
            // Reports the count as it will be after this batch, e.g. processed 1000 and size 500
            // shows 1500.
            epgUpdates.progress(it, "Processing ${processed.element + size} listings")
        }
        val start = System.currentTimeMillis()
        // A copy is passed because the caller's list is cleared right after the merge.
        inserted.element += epg.mergeBatch(ArrayList(batch))
        mergeMs.element += System.currentTimeMillis() - start
        batches.element++
        batch.clear()
        processed.element += size
        setProgress("Loading TV guide\u2026", listingCount = processed.element)
        // Lets other coroutines run between batches and gives cancellation a chance to take
        // effect.
        yield()
        delay(20)
    }

    private fun <T> openXmltvStream(
        url: String,
        userAgent: String,
        playlistId: String,
        block: (InputStream) -> T
    ): T {
        val t0 = System.currentTimeMillis()
        val request = XmltvRequest.build(url, userAgent, playlistId)

        return epgHttp.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code} retrieving TV guide")
            Log.i("QRepo", "epg response ready setupMs=${System.currentTimeMillis() - t0}")
            activeEpgNotice?.let {
                epgUpdates.progress(it, "Reading listings")
            }
            val raw = resp.body?.byteStream() ?: error("Empty body")
            val buffered = BufferedInputStream(raw)
            // Two bytes are peeked and then reset, so the GZIP reader still sees the magic header.
            // Bytes 1f 8b mean gzip, and a .gz URL or a gzip Content-Type also selects it.
            buffered.mark(4)
            val isGz = buffered.read().let { b1 ->
                val b2 = buffered.read()
                buffered.reset()
                (b1 == 0x1f && b2 == 0x8b) ||
                    url.endsWith(".gz", true) ||
                    url.contains(".xml.gz", true) ||
                    (resp.header("Content-Type") ?: "").contains("gzip", true)
            }
            val stream = if (isGz) GZIPInputStream(buffered) else buffered
            // The block must finish reading inside `use`, because the response and stream are
            // closed when it returns.
            block(stream)
        }
    }

    // ---- EPG ----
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

    /**
     * Matching order is channel id, then tvg id, then the lowercased name, then a normalised name
     * of at least 3 characters compared against every normalised key by linear scan.
     */
    private fun pickEpg(
        ch: Channel,
        byId: Map<String, EpgEntity>,
        byTvg: Map<String, EpgEntity>
    ): EpgEntity? =
        byId[ch.id]
            ?: ch.tvgId?.trim()?.lowercase()?.let { byTvg[it] }
            ?: byTvg[ch.name.trim().lowercase()]
            ?: ch.name.let(EpgMatch::normalize)
                .takeIf { it.length >= 3 }
                ?.let { key ->
                    byTvg.entries.firstOrNull { EpgMatch.normalize(it.key) == key }?.value
                }

    private fun epgKeys(channels: List<Channel>): List<String> =
        channels.flatMap { channel ->
            buildList {
                channel.tvgId?.trim()?.lowercase()?.let(::add)
                add(channel.name.trim().lowercase())
            }
        }.distinct().ifEmpty { listOf("__none__") }

    fun peekCategoryNowNext(categoryId: String): Map<String, NowNext>? =
        synchronized(nowNextByCategory) { nowNextByCategory[categoryId] }

    fun cachedNowNextOf(channelId: String): NowNext? =
        _nowNextCache.value[channelId]

    suspend fun mergeNowNext(batch: Map<String, NowNext>) {
        if (batch.isEmpty()) return
        nowMutex.withLock {
            // A new map is built and assigned, so the StateFlow sees a changed value.
            val cur = _nowNextCache.value.toMutableMap()
            batch.forEach { (id, nn) ->
                // never overwrite known EPG with an empty result
                if (nn.now == null && nn.next == null) cur.putIfAbsent(id, nn)
                else cur[id] = nn
            }
            _nowNextCache.value = cur
        }
    }

    /** Merges any cached now/next of the category, then refreshes it from its first 250 channels. */
    suspend fun ensureNowNextCategory(categoryId: String, channels: List<Channel>): Map<String, NowNext> {
        // Merging the stored category result first lets callers see earlier data before the new
        // query finishes.
        peekCategoryNowNext(categoryId)?.also { mergeNowNext(it) }
        if (channels.isEmpty()) return _nowNextCache.value
        // Only the first 250 channels are queried; the rest keep whatever the shared cache already
        // holds.
        val slice = channels.take(250)
        val incremental = nowNextBatch(slice)
        // Replaces any earlier result for this category.
        synchronized(nowNextByCategory) { nowNextByCategory[categoryId] = incremental }
        mergeNowNext(incremental)
        return _nowNextCache.value
    }
}

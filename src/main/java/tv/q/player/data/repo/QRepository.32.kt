/*
 * Wraps playlist, EPG, preference and user-list DAOs so that every call runs on Dispatchers.IO.
 * Most methods hand their work to a single DAO call or helper. The main path is the Xtream
 * short-EPG fill. It checks that the active playlist has credentials and fetches listings for many
 * channels in parallel. It keeps only programmes that overlap a 36-hour window, decodes their
 * text, stores the rows in the EPG store and returns them grouped by channel. The companion object
 * builds the HTTP client with custom DNS and timeouts.
 */
package tv.q.player.data.repo

import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.q.player.data.local.EpgDao
import tv.q.player.data.local.ListDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.local.UserListItemEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    private val playlists: PlaylistDao,
    private val epg: EpgDao,
    private val prefs: PrefsDao,
    private val lists: ListDao,
) {

    suspend fun deleteUserList(id: String) = withContext(Dispatchers.IO) {
        // Items are cleared before the list row itself is deleted.
        lists.clearItems(id)
        lists.deleteList(id)
    }

    suspend fun addToList(listId: String, itemId: String) = withContext(Dispatchers.IO) {
        // The current wall-clock time is stored as the moment the item was added.
        lists.addItem(UserListItemEntity(listId, itemId, System.currentTimeMillis()))
    }

    suspend fun removeFromList(listId: String, itemId: String) = withContext(Dispatchers.IO) {
        lists.removeItem(listId, itemId)
    }

    /** EPG rows for [channel] within [windowHours] around [now], capped at [limit] rows. */
    suspend fun programmesForChannel(
        channel: Channel,
        windowHours: Int,
        now: Long = System.currentTimeMillis(),
        limit: Int = 200
    ): List<Programme> = withContext(Dispatchers.IO) {
        // The helper takes now before windowHours, so the argument order differs from this
        // method's parameters.
        loadProgrammesForChannel(channel, now, windowHours, limit)
    }

    /**
     * Fetches the Xtream short EPG for up to 24 channels that have a [Channel.remoteId], for the next
     * 36 hours. Results are also stored in the EPG DB.
     */
    suspend fun fillXtreamShortEpg(channels: List<Channel>): Map<String, List<Programme>> =
        withContext(Dispatchers.IO) {
            // Any missing piece returns an empty map: no active playlist, a type other than
            // XTREAM, or a null server, username or password.
            val ent = playlists.active() ?: return@withContext emptyMap()
            if (ent.type != "XTREAM") return@withContext emptyMap()
            val server = ent.server ?: return@withContext emptyMap()
            val user = ent.username ?: return@withContext emptyMap()
            val pass = ent.password ?: return@withContext emptyMap()
            // Blank remoteIds are dropped before the cap, so the limit of 24 counts only channels
            // that can be queried.
            val targets = channels
                .filter { it.remoteId.isNotBlank() }
                .take(24)
            if (targets.isEmpty()) return@withContext emptyMap()
            val api = xtreamApi(server, ent.userAgent, ent.id)
            val start = System.currentTimeMillis()
            // 36 h × 3,600,000 ms gives a window end 129,600,000 ms after start.
            val end = start + 36L * 60L * 60L * 1000L
            val agg = mutableMapOf<String, List<Programme>>()
            val allProgs = mutableListOf<Programme>()
            // All requests start before any is awaited. agg and allProgs are changed only in the
            // awaiting loop, so the concurrent tasks never share them.
            coroutineScope {
                targets
                    .map { ch ->
                        async {
                            // A failed request or parse gives that channel an empty list and
                            // leaves the other channels untouched.
                            val rows = runCatching {
                                val listings = api.shortEpg(
                                    username = user,
                                    password = pass,
                                    id = ch.remoteId,
                                    limit = 96,
                                )
                                listings.listings?.mapNotNull { e ->
                                    val st = e.startTimestamp?.toLongOrNull()?.times(1000L) ?: return@mapNotNull null
                                    val en = e.stopTimestamp?.toLongOrNull()?.times(1000L) ?: return@mapNotNull null
                                    // Overlap test: with start at 0 and end at 36 h, a show from
                                    // −1 h to +0.5 h is kept, while one ending at −0.1 h or of
                                    // zero length is dropped.
                                    if (en <= st || en < start || st > end) return@mapNotNull null
                                    Programme(
                                        channelId = ch.id,
                                        title = decodeXtreamText(e.title),
                                        synopsis = decodeXtreamText(e.desc),
                                        start = st,
                                        end = en,
                                        playlistId = ent.id,
                                    )
                                }.orEmpty()
                            }.getOrNull().orEmpty()
                            ch.id to rows
                        }
                    }
                    .forEach { d ->
                        val (cid, rows) = d.await()
                        // Channels with no rows are left out of the returned map.
                        if (rows.isEmpty()) return@forEach
                        agg[cid] = rows.sortedBy { it.start }
                        allProgs.addAll(rows)
                    }
            }
            if (allProgs.isEmpty()) return@withContext agg
            // A failed store is ignored, and the fetched rows are still returned.
            runCatching { epg.upsert(allProgs) }
            agg
        }

    // Xtream EPG text may be Base64: use the decoded text only when it looks like readable text.
    private fun decodeXtreamText(raw: String?): String {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return ""
        // Input that is not valid Base64 comes back as the trimmed raw text.
        val decoded = runCatching {
            String(Base64.getDecoder().decode(s), Charsets.UTF_8).trim()
        }.getOrNull() ?: return s
        // Plain titles can also be valid Base64, so the decoded text is kept only if it has a
        // letter, is 2–180 chars long and has no codes 0–8.
        if (decoded.none { it.isLetter() }) return s
        if (decoded.length !in 2..180) return s
        if (decoded.any { it.code in 0..8 }) return s
        return decoded
    }

    /** EPG rows per channel between [startMs] and [endMs]. */
    suspend fun programmesForChannels(
        list: List<Channel>,
        startMs: Long,
        endMs: Long,
        aliasFallback: Boolean = true
    ): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        loadProgrammesForChannels(list, startMs, endMs, aliasFallback)
    }

    /** Distinct category ids from the active playlist's LIVE zap history. */
    suspend fun usedLiveCategoryIds(): List<String> = withContext(Dispatchers.IO) {
        val ent = playlists.active() ?: return@withContext emptyList()
        // Only the first emission of the zap flow is read, capped at 40 entries; null category ids
        // are dropped and duplicates collapse in order of first appearance.
        prefs.observeZaps(ent.id, "LIVE", 40).first().mapNotNull { it.categoryId }.distinct()
    }

    companion object {
        /**
         * The built client is passed through PlaylistRouting.decorate before it is returned.
         */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build(),
        )
    }

    /**
     * Holds a bulk snapshot along with a failure flag and a mutex, both visible only inside the
     * module.
     */
    class MyListAutosaveSession(val snapshot: MyListBulkSnapshot) {
        internal var failed: Boolean = false
        internal val mutex: Mutex = Mutex()
    }
}

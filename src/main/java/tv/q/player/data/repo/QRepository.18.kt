/*
 * Answers browse and playback questions for the player by reading the catalog DAO on the IO
 * dispatcher and mapping rows to models. A per-category now/next cache is updated under a lock
 * with copied maps. Guide flows restart whenever the active playlist emits. Playback and
 * visibility checks take one-shot snapshots of the active playlist, the hidden categories and the
 * parental setting, and pass them to CategoryAccess.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore

// Covers refreshing the now/next cache, upcoming and zapping lists, guide windows,
// playback permission checks and lookups of single channels, VOD items and episodes.
// Members used here that are declared elsewhere in the class:
//   suspend fun nowNext(channel: Channel, timeMs: Long = ...): NowNext
//   suspend fun mergeNowNext(batch: Map<String, NowNext>)
class QRepository(
    private val settings: SettingsStore,
    private val catalog: CatalogDao,
    private val activePlaylist: Flow<Playlist?>,
    private val hiddenCategoryIds: Flow<Set<String>>,
) {

    // Now/next entries per category id ("ALL" for channels without a category).
    private val nowNextByCategory = LinkedHashMap<String, Map<String, NowNext>>()

    /* ----------------------------------------------------------------------------------------
     * Now & Next
     * -------------------------------------------------------------------------------------- */

    /** Fetch the current + next programme for one channel straight into the browse caches. */
    suspend fun refreshNowNextOne(channel: Channel) {
        // nowNext suspends, so it runs before the synchronized block, which cannot contain a
        // suspension point.
        val nn = nowNext(channel)
        mergeNowNext(mapOf(channel.id to nn))
        val catId = channel.categoryId ?: "ALL"
        synchronized(nowNextByCategory) {
            // The stored map is never changed in place; a mutable copy is edited and then put back
            // under the same lock.
            val cat = nowNextByCategory[catId].orEmpty().toMutableMap()
            // A result with neither now nor next leaves the category cache unchanged, although
            // mergeNowNext has already received it.
            if (nn.now != null || nn.next != null) {
                cat[channel.id] = nn
                nowNextByCategory[catId] = cat
            }
        }
    }

    suspend fun upcoming(channel: Channel, now: Long = System.currentTimeMillis()): List<Programme> =
        withContext(Dispatchers.IO) { loadUpcoming(channel, this@QRepository, now) }

    /** Guide programmes from 90 minutes ago through the next [hours] hours. */
    fun observeGuide(hours: Int = 6): Flow<List<Programme>> {
        val now = System.currentTimeMillis()
        // With hours = 6 and now = T, the window is T − 5,400,000 to T + 21,600,000 ms. The L
        // suffix keeps hours × 3,600,000 in Long, so large hours do not overflow Int.
        return observeGuideWindow(now - 90 * 60_000, now + hours * 3_600_000L)
    }

    /**
     * flatMapLatest cancels the guide flow of the previous playlist when a new one arrives. The
     * window bounds stay fixed for the life of the returned flow.
     */
    fun observeGuideWindow(startMs: Long, endMs: Long): Flow<List<Programme>> =
        activePlaylist.flatMapLatest { playlist ->
            guideWindowBody(playlist, this@QRepository, startMs, endMs)
        }

    // ---- live channels ----

    suspend fun channelById(id: String): Channel? = withContext(Dispatchers.IO) {
        catalog.channel(id)?.toModel()
    }

    /** Whether a live channel passes parental control. */
    suspend fun isChannelVisible(ch: Channel): Boolean =
        canViewItem(ch.playlistId, ch.categoryId, "LIVE", ch.isAdult || looksAdult(ch.groupTitle, ch.name))

    /**
     * Parental visibility for any item of [kind]: checks category access against the active
     * provider and hidden categories, then whether the item's category name looks adult.
     */
    internal suspend fun canViewItem(playlistId: String, categoryId: String?, kind: String, adult: Boolean): Boolean {
        // Each flow is read once with first(), so the check uses the values current at the call
        // and does not react to later changes.
        val activeId = activePlaylist.first()?.id
        val hidden = hiddenCategoryIds.first()
        val parental = settings.parentalEnabled.first()
        if (!CategoryAccess.allowed(playlistId, categoryId, adult, activeId, hidden, parental)) return false
        // If parental control is off, or the item has no category, CategoryAccess has the final
        // say.
        if (!parental || categoryId == null) return true
        // This blocks a category whose name looks adult, even when the item itself carries no
        // adult flag.
        val colliding = catalog.categories(playlistId, kind).any { it.id == categoryId && looksAdult(it.name, null) }
        return !colliding
    }

    /**
     * Parental-control gate before starting playback of item [id] of [kind]. True = may play.
     *
     * Live channels are judged like [isChannelVisible], including their own adult flags;
     * other kinds on the item's category alone, via [canViewItem].
     */
    suspend fun playbackAllowed(id: String, kind: String, channelId: String? = null): Boolean {
        return withContext(Dispatchers.IO) {
            if (kind == "LIVE") {
                // channelId takes precedence over id. A channel missing from the catalog is
                // allowed to play.
                val ch = catalog.channel(channelId ?: id)?.toModel() ?: return@withContext true
                return@withContext isChannelVisible(ch)
            }
            // An unknown kind, or a VOD or series row that is not found, yields null, and playback
            // is allowed.
            val (playlistId, catId) = when (kind) {
                "VOD" -> catalog.vodById(id)?.let { it.playlistId to it.categoryId }
                "SERIES" -> catalog.seriesById(id)?.let { it.playlistId to it.categoryId }
                else -> null
            } ?: return@withContext true
            // adult is passed as false, so VOD and series items are judged only on their
            // category's access and name.
            canViewItem(playlistId, catId, kind, false)
        }
    }

    suspend fun vodById(id: String): VodItem? = withContext(Dispatchers.IO) {
        catalog.vodById(id)?.toModel()
    }

    /** Channel list for zapping up/down from [channel], at most [limit] entries. */
    suspend fun zapNeighbors(channel: Channel, limit: Int = 300): List<Channel> =
        withContext(Dispatchers.IO) { zapNeighborsLoad(channel, this@QRepository, limit) }

    /** Load one episode by id. */
    suspend fun episodeById(id: String): Episode? = withContext(Dispatchers.IO) {
        catalog.episode(id)?.toModel()
    }
}

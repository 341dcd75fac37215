/*
 * Builds reactive and one-shot views of the catalog for the active playlist, combining playlist,
 * catalog and category-preference storage with settings. Flows that depend on the active playlist
 * use flatMapLatest, so a playlist switch cancels the previous catalog query, and having no active
 * playlist yields empty lists. Suspend methods run on Dispatchers.IO and read each preference flow
 * once with first(). Hiding and unhiding write per-category preference rows, which
 * hiddenCategoryIds then re-emits to every observer.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.CategoryStat
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore

@OptIn(ExperimentalCoroutinesApi::class)
class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val prefs: PrefsDao,
) {
    /**
     * Emits null when no playlist is active; every playlist-scoped flow below keys off this.
     */
    private val activePlaylist: Flow<Playlist?> = playlists.observeActive().map { it?.toModel() }

    val hiddenCategoryIds: Flow<Set<String>> = prefs.observeHiddenIds().map { it.toSet() }

    /**
     * Holds only the LIVE categories of the active playlist and restarts its query whenever the
     * active playlist changes.
     */
    private val liveCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        if (playlist == null) flowOf(emptyList())
        else catalog.observeCategories(playlist.id, "LIVE").map { items -> items.map { it.toModel() } }
    }

    // Categories that are hidden, or adult while parental control is on, are left out.
    internal fun observeVisibleAllChannels(playlistId: String, limit: Int): Flow<List<ChannelEntity>> =
        combine(hiddenCategoryIds, settings.parentalEnabled, liveCategories) { hidden, parentalEnabled, categories ->
            categories
                .filter { it.playlistId == playlistId }
                .filter { it.id in hidden || (parentalEnabled && looksAdult(it.name, null)) }
                .map { it.id }
        }.flatMapLatest { blocked -> catalog.observeChannelsExcluding(playlistId, "LIVE", blocked, limit) }

    /**
     * kind, categoryId and limit go to the DAO unchanged, so how a null categoryId is handled
     * depends on that query.
     */
    fun observeVod(kind: String, categoryId: String?, limit: Int = 120): Flow<List<VodItem>> =
        activePlaylist.flatMapLatest { playlist ->
            if (playlist == null) flowOf(emptyList())
            else catalog.observeVod(playlist.id, kind, categoryId, limit).map { items -> items.map { it.toModel() } }
        }

    // A blank category means all channels.
    fun observeGuideChannels(categoryId: String?, limit: Int? = null): Flow<List<Channel>> =
        observeLiveChannels(if (categoryId.isNullOrBlank() || categoryId == "ALL") "ALL" else categoryId, limit)

    /**
     * Runs off the main thread; the window bounds and row cap go straight to the catalog query,
     * and each row is mapped to a Programme.
     */
    suspend fun guideWindowForChannels(
        channelIds: List<String>,
        startMs: Long,
        endMs: Long,
        limit: Int = 4000,
    ): List<Programme> = withContext(Dispatchers.IO) {
        catalog.programmesForChannels(channelIds, startMs, endMs, limit).map { it.toModel() }
    }

    /**
     * Delegates to featuredLiveCategories with the same arguments.
     */
    suspend fun topLiveCategories(limit: Int = 6, skipAdult: Boolean = false): List<Category> =
        featuredLiveCategories(limit, skipAdult)

    suspend fun featuredLiveCategories(limit: Int = 6, skipAdult: Boolean = false): List<Category> = withContext(Dispatchers.IO) {
        // With no active playlist this returns an empty list before any preference is read.
        val playlist = playlists.active() ?: return@withContext emptyList()
        val hidden = hiddenCategoryIds.first()
        val pinned = prefs.observePinnedIds().first().toSet()
        // Asks for 12 zaps, drops those without a category, and keeps the first occurrence of each
        // id, so a category's rank is its first position in the returned zaps.
        val recentCategories = prefs.observeZaps(playlist.id, "LIVE", 12)
            .first()
            .mapNotNull { it.categoryId }
            .distinct()
        // Only 40 candidates are fetched, so a limit above 40 still returns at most 40. Example:
        // pinned {c}, recent [b, a], counts a=10, b=5, c=3, d=50 gives c, b, a, d, because
        // unzapped categories rank as Int.MAX_VALUE and are then ordered by channel count.
        catalog.topLiveCategories(playlist.id, "LIVE", 40)
            .filter { it.id !in hidden }
            .filterNot { skipAdult && looksAdult(it.name, null) }
            // Pinned categories come first, the rest follow in order of recent zaps.
            .let { categories -> categories.filter { it.id in pinned } + categories.filterNot { it.id in pinned }.sortedWith(
                compareBy<CategoryStat> { recentCategories.indexOf(it.id).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE }
                    .thenByDescending { it.channelCount }
            ) }
            .distinctBy { it.id }
            .take(limit)
            .map { Category(it.id, it.playlistId, it.remoteId, it.name, MediaKind.LIVE, it.sortOrder) }
    }

    /**
     * Returns the current hidden-id set once rather than observing it.
     */
    private suspend fun prefsHiddenSnapshot(): Set<String> = hiddenCategoryIds.first()

    /**
     * Returns the current pinned ids once as a set.
     */
    private suspend fun prefsPinnedSnapshot(): Set<String> = prefs.observePinnedIds().first().toSet()

    suspend fun hideCategory(id: String): Unit = withContext(Dispatchers.IO) {
        // The existing row, which may be null, is passed to CategoryAccess.visibility together
        // with the hide flag and the current time, and the result is what gets stored.
        val current = prefs.pref(id)
        val next = CategoryAccess.visibility(
            current,
            id,
            true,
            System.currentTimeMillis(),
        )
        prefs.upsertPref(next)
    }

    suspend fun unhideCategory(id: String): Unit = withContext(Dispatchers.IO) {
        // Nothing to undo when the category has no preference row.
        val current = prefs.pref(id) ?: return@withContext
        // A pinned row is kept so that the pin survives. Only hidden is cleared, and updatedAt is
        // refreshed.
        if (current.pinned) {
            prefs.upsertPref(current.copy(hidden = false, updatedAt = System.currentTimeMillis()))
        } else {
            // Unpinned rows are deleted outright rather than stored with hidden set to false.
            prefs.deletePref(id)
        }
    }
}

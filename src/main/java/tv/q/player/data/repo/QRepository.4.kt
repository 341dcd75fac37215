/*
 * Builds the active playlist's catalog flows and writes per-category visibility and lock settings,
 * drawing on the Room database, the preferences DAO and the settings store. Every catalog flow
 * starts from the active playlist, so a new playlist emission cancels the old query and starts a
 * new one. Visibility writes first check that the category belongs to the playlist, using a single
 * snapshot of its categories. Hiding upserts a pref row. Showing deletes the row, unless it is
 * pinned, in which case only hidden is cleared. A bulk change keeps the previous state per
 * playlist in memory until restoreCategoryVisibility consumes it.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import tv.q.player.data.local.PrefsDao
import tv.q.player.data.local.QDatabase
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.SettingsStore
import java.util.concurrent.ConcurrentHashMap

class QRepository(
    private val db: QDatabase,
    private val prefs: PrefsDao,
    private val settings: SettingsStore
) {

    /**
     * Every catalog flow below derives from this one, so each new emission restarts their queries
     * through flatMapLatest.
     */
    private val activePlaylist: Flow<Playlist?> = db.playlistDao().observeActive()
    /**
     * Converted to a HashSet so the per-item visibility filters look ids up in constant time.
     */
    private val hiddenCategoryIds: Flow<Set<String>> = prefs.observeHidden().map { it.toHashSet() }
    private val liveCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        db.catalogDao().observeCategories(playlist!!.id, "LIVE")
    }
    private val movieCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        db.catalogDao().observeCategories(playlist!!.id, "MOVIE")
    }
    private val seriesCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        db.catalogDao().observeCategories(playlist!!.id, "SERIES")
    }

    /**
     * Holds one undo map per playlist id, mapping category id to whether it was visible. A later
     * bulk change for the same playlist replaces the earlier entry.
     */
    private val bulkVisibilityUndo = ConcurrentHashMap<String, Map<String, Boolean>>()

    val searchHistory: Flow<List<String>> = settings.searchHistory

    /**
     * Emits true once any playlist other than the one with id "demo" exists. An empty list emits
     * false.
     */
    val hasUserPlaylist: Flow<Boolean> =
        db.playlistDao().observePlaylists().map { playlists -> playlists.any { it.id != "demo" } }

    /** Returns false when the category is not part of the playlist or [canCommit] refuses the change. */
    suspend fun setCategoryVisible(
        playlistId: String,
        id: String,
        visible: Boolean,
        canCommit: suspend () -> Boolean
    ): Boolean = withContext(Dispatchers.IO) {
        // Reads only the first emission, and both the id and the playlistId must match.
        val category = observePlaylistCategories(playlistId).first().any {
            it.id == id && it.playlistId == playlistId
        }
        if (!category) return@withContext false
        val current = prefs.pref(id)
        // canCommit runs after the membership check and just before any write. When it returns
        // false, prefs stay untouched.
        if (!canCommit()) return@withContext false
        // Hiding always upserts. Showing a category that has no row writes nothing. A pinned row
        // keeps its row with hidden set to false, while an unpinned row is deleted.
        if (!visible) {
            prefs.upsertPref(CategoryAccess.visibility(current, id, true, System.currentTimeMillis()))
        } else if (current != null) {
            if (current.pinned) {
                prefs.upsertPref(current.copy(hidden = false, updatedAt = System.currentTimeMillis()))
            } else {
                prefs.deletePref(id)
            }
        }
        true
    }

    /**
     * Runs on the caller's dispatcher and leaves both the commit decision and the storage to
     * settings.
     */
    suspend fun setCategoryLocked(
        playlistId: String,
        id: String,
        locked: Boolean,
        canCommit: suspend () -> Boolean = { true }
    ): Boolean {
        val category = observePlaylistCategories(playlistId).first().any {
            it.id == id && it.playlistId == playlistId
        }
        if (!category) return false
        return settings.setCategoryLocked(id, locked, canCommit)
    }

    /**
     * Returns null when no bulk change has been recorded for the playlist, or after a matching
     * restore has removed the entry.
     */
    fun previousCategoryVisibility(playlistId: String): Map<String, Boolean>? =
        bulkVisibilityUndo[playlistId]

    /** Applies the change to all categories of [kind] in one transaction and keeps the previous state for undo. */
    suspend fun setCategoriesVisible(
        playlistId: String,
        kind: MediaKind,
        visible: Boolean
    ): Map<String, Boolean> = withContext(Dispatchers.IO) {
        // The category snapshot is taken before the transaction opens, and only categories of the
        // given kind are changed.
        val categories = observePlaylistCategories(playlistId).first()
        val previous = db.withTransaction {
            val previous = mutableMapOf<String, Boolean>()
            val now = System.currentTimeMillis()
            categories
                .filter { it.kind == kind }
                .forEach { category ->
                    val current = prefs.pref(category.id)
                    // A missing row or a row that is not hidden counts as visible. For example, a
                    // has no row and b is hidden, so previous becomes {a=true, b=false}.
                    previous[category.id] = current == null || !current.hidden
                    if (visible) {
                        if (current != null) {
                            if (current.pinned) prefs.upsertPref(current.copy(hidden = false, updatedAt = now))
                            else prefs.deletePref(category.id)
                        }
                    } else {
                        prefs.upsertPref(CategoryAccess.visibility(current, category.id, true, now))
                    }
                }
            previous
        }
        // Stored only after the transaction returns, so a failed transaction leaves any earlier
        // undo entry in place.
        bulkVisibilityUndo[playlistId] = previous
        previous
    }

    suspend fun restoreCategoryVisibility(playlistId: String, visible: Map<String, Boolean>): Boolean =
        withContext(Dispatchers.IO) {
            // Ids that are no longer in the playlist are skipped rather than written.
            val valid = observePlaylistCategories(playlistId).first().mapTo(HashSet()) { it.id }
            db.withTransaction {
                val now = System.currentTimeMillis()
                visible.forEach { (id, restore) ->
                    if (id !in valid) return@forEach
                    val current = prefs.pref(id)
                    when {
                        restore -> if (current != null) {
                            if (current.pinned) prefs.upsertPref(current.copy(hidden = false, updatedAt = now))
                            else prefs.deletePref(id)
                        }
                        else -> prefs.upsertPref(CategoryAccess.visibility(current, id, true, now))
                    }
                }
            }
            // remove(key, value) clears the entry only when it still equals the map just restored.
            // The Boolean result is therefore true only in that case, and a newer bulk change's
            // undo entry survives.
            bulkVisibilityUndo.remove(playlistId, visible)
        }

    private fun Flow<List<Channel>>.visibleChannels(): Flow<List<Channel>> = combine(
        this,
        hiddenCategoryIds,
        settings.parentalEnabled,
        liveCategories,
        activePlaylist
    ) { channels, hidden, parental, liveCategories, playlist ->
        val categoryOrder = liveCategories.mapIndexed { index, category -> category.id to index }.toMap()
        // Channels sort by their category's position in liveCategories, with ties broken by
        // tvgChno. For example, with categories [news, sport], news keys 0, sport keys 1, and an
        // unlisted category keys channels.size + 1.
        channels
            .filter { CategoryAccess.isVisible(it.category, hidden, parental) }
            .sortedWith(compareBy<Channel>({ categoryOrder[it.category] ?: channels.size + 1 }, { it.tvgChno }))
    }

    private fun Flow<List<VodItem>>.visibleVod(): Flow<List<VodItem>> = combine(
        this,
        hiddenCategoryIds,
        settings.parentalEnabled,
        combine(movieCategories, seriesCategories) { movies, series -> movies to series },
        activePlaylist
    ) { items, hidden, parental, vodCategories, playlist ->
        val (movieCategories, seriesCategories) = vodCategories
        // Movie categories take the first indices and series categories follow. Items in an
        // unlisted category fall back to items.size + 1, and ties sort by title.
        val categoryOrder = (movieCategories + seriesCategories)
            .mapIndexed { index, category -> category.id to index }.toMap()
        items
            .filter { CategoryAccess.isVisible(it.category, hidden, parental) }
            .sortedWith(compareBy<VodItem>({ categoryOrder[it.category] ?: items.size + 1 }, { it.title }))
    }

    // ---- catalog ------------------------------------------------------------------------------

    fun observeHomeChannels(limit: Int = 24): Flow<List<Channel>> =
        activePlaylist.flatMapLatest { playlist ->
            db.catalogDao().observeChannels(playlist!!.id, "ALL", limit)
        }.visibleChannels()

    /**
     * Emits the DAO rows as queried, with no visibility filtering or reordering.
     */
    fun observeHomeVod(kind: String, limit: Int = 24): Flow<List<VodItem>> =
        activePlaylist.flatMapLatest { playlist ->
            db.catalogDao().observeVodByKind(playlist!!.id, kind, limit)
        }

    /**
     * The limit is applied to each emitted list after the favourites flow produces it.
     */
    fun observeFavouriteChannels(limit: Int = 24): Flow<List<Channel>> =
        effectiveFavouriteChannels().map { it.take(limit) }

    fun observeLiveChannels(filter: String, limit: Int? = null): Flow<List<Channel>> {
        // "FAV" passes null, while "FAVCAT:42" passes "42". A null limit keeps the whole list.
        if (filter == "FAV" || filter.startsWith("FAVCAT:")) {
            return effectiveFavouriteChannels(filter.removePrefix("FAVCAT:").takeIf { filter.startsWith("FAVCAT:") })
                .map { channels -> limit?.let(channels::take) ?: channels }
        }
        // A null limit is sent to the DAO as -1, and these rows are not passed through
        // visibleChannels.
        return activePlaylist.flatMapLatest { p ->
            db.catalogDao().observeChannels(p!!.id, filter, limit ?: -1)
        }
    }

}

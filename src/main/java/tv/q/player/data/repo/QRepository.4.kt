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
import kotlinx.coroutines.flow.flowOf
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
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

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
        if (playlist == null) flowOf(emptyList<Category>())
        else db.catalogDao().observeCategories(playlist.id, "LIVE")
    }
    private val movieCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        if (playlist == null) flowOf(emptyList<Category>())
        else db.catalogDao().observeCategories(playlist.id, "MOVIE")
    }
    private val seriesCategories: Flow<List<Category>> = activePlaylist.flatMapLatest { playlist ->
        if (playlist == null) flowOf(emptyList<Category>())
        else db.catalogDao().observeCategories(playlist.id, "SERIES")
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
}

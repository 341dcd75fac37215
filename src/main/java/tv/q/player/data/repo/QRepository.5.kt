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
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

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
}

/*
 * Guards edits to a profile's personal library and bulk My List work on the active playlist.
 * editPersonalLibrary checks the playlist and profile first, then takes the shared mutex and then
 * the per-playlist lock, runs the caller's checks and hook, checks the playlist again, and only
 * then applies the scope change. captureMyListBulk records the state a bulk operation relies on,
 * and bulkEnvironmentCurrent compares the current state with that record.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.library.ProfileWriteGuard
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore

class QRepository(
    private val catalog: CatalogDao,
    private val playlists: PlaylistDao,
    private val settings: SettingsStore,
    private val catalogMutationLocks: CatalogMutationLocks,
    private val hiddenCategoryIds: Flow<Set<String>>,
    private val personalLibraryMutex: Mutex = Mutex(),
) {
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

    /**
     * Returns null when no playlist is active.
     */
    suspend fun captureMyListBulk(mode: String): MyListBulkSnapshot? = withContext(Dispatchers.IO) {
        val active = playlists.active() ?: return@withContext null
        val hiddenIds = hiddenCategoryIds.first()
        val pin = settings.parentalEnabled.first()
        // Uses the same filter as bulkEnvironmentCurrent, so both lists match when nothing
        // changed. distinctBy keeps the first row for each id.
        val categories = catalog.categories(active.id, "LIVE").map { it.toModel() }
            .filter { LibraryPolicy.realCategory(it.id) && it.id !in hiddenIds && (!pin || !looksAdult(it.name, null)) }
            .distinctBy { it.id }
        MyListBulkSnapshot(
            profileId = settings.activeProfileId.first(),
            playlistId = active.id,
            source = PlaylistSourceKey.of(active),
            mode = mode,
            hidden = hiddenIds,
            pin = pin,
            categories = categories,
        )
    }
}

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
    /**
     * Returns false without writing if the playlist is not active, the guard gives no target,
     * validation fails or the playlist changed during the wait. It returns true only after
     * updatePersonalLibrary has run.
     */
    private suspend fun editPersonalLibrary(
        playlistId: String,
        validate: suspend () -> Boolean,
        expectedProfileId: String,
        beforeWrite: suspend (String) -> Unit,
        change: (LibraryScope) -> LibraryScope,
    ): Boolean = withContext(Dispatchers.IO) {
        val active = playlists.active()?.takeIf { it.id == playlistId } ?: return@withContext false
        val expectedSource = PlaylistSourceKey.of(active)
        val currentProfileId = settings.activeProfileId.first()
        // A null target aborts the edit. Otherwise the same target goes to beforeWrite and to
        // updatePersonalLibrary.
        val target = ProfileWriteGuard.target(expectedProfileId, currentProfileId) ?: return@withContext false
        personalLibraryMutex.withLock {
            // Runs on every edit while the mutex is held, before the playlist lock is taken.
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(playlistId) {
                if (!validate()) return@withPlaylist false
                // Runs before the check below, so it can run even when the edit is then dropped.
                beforeWrite(target)
                // Inside the playlist lock the active playlist must still be the one the edit started on.
                val now = playlists.active()
                if (now?.id != playlistId || PlaylistSourceKey.of(now) != expectedSource) {
                    return@withPlaylist false
                }
                updatePersonalLibrary(target, playlistId, change)
                true
            }
        }
    }

    // A category qualifies only if it is real, belongs to the playlist, has an allowed kind,
    // is not hidden and is not adult while parental control is enabled.
    private suspend fun validPersonalCategory(playlistId: String, categoryId: String, tvOnly: Boolean): Boolean {
        if (!LibraryPolicy.realCategory(categoryId)) return false
        val category = observePlaylistCategories(playlistId).first()
            .firstOrNull { it.playlistId == playlistId && it.id == categoryId }
            ?: return false
        // With tvOnly true, only LIVE qualifies, so a visible MOVIE category is rejected.
        return category.kind in (if (tvOnly) listOf(MediaKind.LIVE) else listOf(MediaKind.LIVE, MediaKind.MOVIE, MediaKind.SERIES)) &&
            category.id !in hiddenCategoryIds.first() &&
            (!settings.parentalEnabled.first() || !looksAdult(category.name, null))
    }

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

    // The snapshot still holds only if playlist, source, profile, hidden set, parental lock
    // and the visible live categories are all unchanged.
    private suspend fun bulkEnvironmentCurrent(s: MyListBulkSnapshot): Boolean {
        val active = playlists.active() ?: return false
        if (active.id != s.playlistId || PlaylistSourceKey.of(active) != s.source) return false
        if (settings.activeProfileId.first() != s.profileId) return false
        if (hiddenCategoryIds.first() != s.hidden) return false
        if (settings.parentalEnabled.first() != s.pin) return false
        val now = catalog.categories(s.playlistId, "LIVE").map { it.toModel() }
            .filter { LibraryPolicy.realCategory(it.id) && it.id !in s.hidden && (!s.pin || !looksAdult(it.name, null)) }
            .distinctBy { it.id }
        // List equality also checks order, so the same categories in a new order count as a
        // change.
        return now == s.categories
    }
}

/*
 * Applies a batch of My List ticks from an autosave session to the personal library while holding
 * the session mutex, so only one save runs at a time. The batch returns Stale if the session
 * already failed, the batch is empty, any id is missing from the snapshot entries, or the snapshot
 * no longer holds. Otherwise it commits through editPersonalLibrary, reads the settings back, and
 * returns Saved only if they match the request. Any failure marks the session failed, so every
 * later save returns Stale.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.library.BulkSelectionPolicy
import tv.q.player.data.library.LibraryPolicy
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.profile.ProfileDesk

private class SaveMyListTicksBlock(
    private val visit: QRepository.MyListAutosaveSession,
    private val desired: Map<String, Boolean>,
    private val repository: QRepository,
) : suspend CoroutineScope.() -> QRepository.MyListBulkResult {
    override suspend fun invoke(scope: CoroutineScope): QRepository.MyListBulkResult = visit.mutex.withLock {
        val session = visit
        val snapshot = session.snapshot

        // Checks that the environment is unchanged and every ticked id still matches the snapshot.
        suspend fun valid(): Boolean {
            if (!repository.bulkEnvironmentCurrent(snapshot)) return false
            if (snapshot.mode != "channels") {
                return desired.keys.all { id -> snapshot.categories.any { it.id == id } }
            }
            // In channels mode an id passes only if the catalog still has the channel, the channel
            // is visible, and its playlist and category still equal those in the snapshot.
            return desired.keys.all { id ->
                val channel = repository.catalog.channel(id)?.toModel()
                channel != null &&
                    channel.playlistId == snapshot.playlistId &&
                    channel.categoryId == snapshot.channelCategories[id] &&
                    repository.isChannelVisible(channel)
            }
        }

        val syncedIds = snapshot.entries.mapTo(HashSet()) { it.id }
        if (session.failed || desired.isEmpty() || !syncedIds.containsAll(desired.keys)) {
            session.failed = true
            return@withLock QRepository.MyListBulkResult.Stale
        }
        if (!valid()) {
            session.failed = true
            return@withLock QRepository.MyListBulkResult.Stale
        }
        try {
            var removalSteps: LibraryScope? = null
            // valid() is passed in as a check. The lambda that follows removes profile favourites
            // for unticked ids, in channels mode only.
            val committed = repository.editPersonalLibrary(
                snapshot.playlistId,
                { valid() },
                snapshot.profileId,
                {
                    if (snapshot.mode == "channels") {
                        repository.removeProfileFavourites(snapshot.profileId, desired.filterValues { !it }.keys)
                    }
                },
            ) { current ->
                val selected = desired.filterValues { it }.keys
                val next = if (snapshot.mode == "channels") {
                    BulkSelectionPolicy.channels(current, snapshot.channelCategories.filterKeys { it in desired }, selected)
                } else {
                    BulkSelectionPolicy.groups(current, desired.keys.toList(), selected)
                }
                // The scope computed here is kept so the scope read back from settings can be
                // compared with exactly what the edit wrote.
                removalSteps = next
                next
            }
            val current = LibraryPolicy.scope(repository.settings.personalLibrary.first(), snapshot.playlistId, snapshot.profileId)
            val categories = if (snapshot.mode != "channels") current.tvCategoryIds.toSet() else repository.effectiveFavouriteChannels().first().map { it.id }.toSet()
            val favourites = ProfileDesk.items(repository.settings.profileFavsRaw.first(), snapshot.profileId)
            // Example: {a:true, b:false} counts as saved only if a is now in categories and b is
            // not. In channels mode, b must also be gone from the profile favourites.
            val desiredApplied = committed && current == removalSteps && valid() && desired.all { (id, selected) ->
                (id in categories == selected) &&
                    (snapshot.mode != "channels" || selected || id !in favourites)
            }
            if (!desiredApplied) {
                session.failed = true
                QRepository.MyListBulkResult.FailedMayBePartial
            } else {
                QRepository.MyListBulkResult.Saved
            }
        } catch (cause: CancellationException) {
            visit.failed = true
            throw cause
        } catch (e: Exception) {
            visit.failed = true
            QRepository.MyListBulkResult.FailedMayBePartial
        }
    }
}

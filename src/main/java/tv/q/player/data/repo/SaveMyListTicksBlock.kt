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

internal class SaveMyListTicksBlock(
    private val visit: QRepository.MyListAutosaveSession,
    private val desired: Map<String, Boolean>,
    private val repository: QRepository,
) : suspend CoroutineScope.() -> QRepository.MyListBulkResult {
    override suspend fun invoke(scope: CoroutineScope): QRepository.MyListBulkResult = visit.mutex.withLock {
        val session = visit
        val snapshot = session.snapshot

        suspend fun valid(): Boolean = tv.q.player.data.repo.valid(repository, snapshot, desired)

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
                        repository.applyMyListBulkOk(snapshot.profileId, snapshot, desired.filterValues { !it }.keys.toList())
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

/*
 * Reorders a playlist's visible items and switches manual guide categories on or off. A reorder
 * takes two steps: captureReorder returns a ReorderSnapshot, and commitReorder redeems it once,
 * returning ReorderResult.Stale for any ticket that is missing, reused, from another repository or
 * paired with different ids. Both mutations take personalLibraryMutex first and then the playlist
 * lock, always in that order, and call recoverMyListRestoreLocked before changing anything.
 */
package tv.q.player.data.repo

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderPolicy
import tv.q.player.data.library.ReorderResult
import tv.q.player.data.library.ReorderSnapshot

internal class QRepository(
    private val catalogMutationLocks: CatalogMutationLocks = CatalogMutationLocks(),
) {
    private val personalLibraryMutex = Mutex()
    /**
     * Holds one pending capture per snapshot in a concurrent map, because commits may run at the
     * same time on different Dispatchers.IO threads.
     */
    private val reorderTickets: MutableMap<ReorderSnapshot, ReorderCapture> = ConcurrentHashMap()
    /**
     * Identity token that commitReorder compares with ===, so a snapshot belonging to another
     * repository instance is rejected.
     */
    private val reorderOwner = Any()

    suspend fun captureReorder(
        lane: ReorderLane,
        expectedVisibleIds: List<String>?,
    ): ReorderSnapshot = withContext(Dispatchers.IO) {
        captureReorderOnIo(expectedVisibleIds, lane)
    }

    // A snapshot is committed at most once, only by this repository, and only with a
    // permutation of the ids that were visible when it was captured.
    suspend fun commitReorder(
        snapshot: ReorderSnapshot,
        orderedVisibleIds: List<String>,
    ): ReorderResult = withContext(Dispatchers.IO) {
        // The ticket is removed before any other check, so a second commit of the same snapshot
        // finds no ticket and returns Stale.
        val capture = reorderTickets.remove(snapshot) ?: return@withContext ReorderResult.Stale
        if (!snapshot.claimed.compareAndSet(false, true) || snapshot.owner !== reorderOwner) return@withContext ReorderResult.Stale
        // Copies the caller's list so the permutation check and the commit see the same ids.
        val ordered = orderedVisibleIds.toList()
        if (!ReorderPolicy.permutation(capture.visible, ordered)) return@withContext ReorderResult.Stale
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(capture.playlistId) {
                commitReorderLocked(snapshot, capture, ordered)
            }
        }
    }

    suspend fun setGuideCategoryManual(
        enabled: Boolean,
        expectedPlaylistId: String,
        expectedProfileId: String?,
    ): Boolean = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(expectedPlaylistId) {
                setGuideCategoryManualLocked(expectedPlaylistId, expectedProfileId, enabled)
            }
        }
    }

}

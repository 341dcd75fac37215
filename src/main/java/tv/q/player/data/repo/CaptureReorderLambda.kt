/*
 * Captures a reorder snapshot of the active playlist under the personal-library mutex, then the
 * playlist's catalog lock, and yields null when there is no active playlist or it has no id.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.sync.withLock
import tv.q.player.data.library.ReorderLane
import tv.q.player.data.library.ReorderSnapshot

// Internal: captures a reorder snapshot of the active playlist while holding
// the personal-library mutex and the playlist's catalog mutation lock.
internal class CaptureReorderLambda(
    private val expectedVisibleIds: List<String>,
    private val repository: QRepository,
    private val lane: ReorderLane,
) {



    suspend fun invoke(): ReorderSnapshot? {
        // Copied before locking, so the capture works on a fixed list.
        val visible = expectedVisibleIds.toList()
        return repository.personalLibraryMutex.withLock {
            val pl = repository.playlists.active() ?: return@withLock null
            val pid = pl.id ?: return@withLock null
            // Called with the library mutex held and before the catalog lock is taken.
            repository.recoverMyListRestoreLocked()
            repository.catalogMutationLocks.withPlaylist(pid) { repository.captureReorder(lane, pid, visible) }
        }
    }
}

/*
 * Runs suspend blocks one at a time per playlist id, while blocks for different ids still run
 * concurrently.
 */
package tv.q.player.data.repo

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/** Per-playlist mutex that runs one block at a time for each playlist id. */
class CatalogMutationLocks {
    private val lanes = ConcurrentHashMap<String, Mutex>()

    suspend fun <T> withPlaylist(id: String, block: suspend () -> T): T {
        // computeIfAbsent makes concurrent first callers share one Mutex; entries are never
        // removed.
        val lane = lanes.computeIfAbsent(id) { Mutex() }
        lane.lock()
        return try {
            block()
        } finally {
            lane.unlock()
        }
    }
}

/*
 * Funnels every favourite change through injected exists, add and remove functions under one
 * mutex, then reports the stored state by reading it back.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.local.FavouriteEntity
import tv.q.player.data.model.MediaKind

/** Serialised favourite mutations; each call returns whether the item is a favourite afterwards. */
internal class FavouriteWriter(
    private val exists: suspend (String) -> Boolean,
    private val add: suspend (FavouriteEntity) -> Unit,
    private val remove: suspend (String) -> Unit,
) {
    /**
     * The lock spans check, write and read-back, so two toggles cannot both see the same prior
     * state.
     */
    private val mutex = Mutex()

    suspend fun set(id: String, kind: MediaKind, wanted: Boolean): Boolean = mutex.withLock {
        require(id.isNotBlank()) { "Favourite item ID is blank" }
        if (wanted) add(FavouriteEntity(id, kind.name, System.currentTimeMillis())) else remove(id)
        exists(id)
    }

    suspend fun toggle(id: String, kind: MediaKind): Boolean = mutex.withLock {
        require(id.isNotBlank()) { "Favourite item ID is blank" }
        if (!exists(id)) add(FavouriteEntity(id, kind.name, System.currentTimeMillis())) else remove(id)
        // The result is re-read rather than assumed from the branch taken.
        exists(id)
    }
}

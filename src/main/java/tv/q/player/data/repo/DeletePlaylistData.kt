/*
 * Removes a playlist with all its catalog and EPG rows in one database transaction, holding
 * epgMutex for the whole deletion.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlinx.coroutines.sync.withLock

internal suspend fun QRepository.deletePlaylistData(id: String) = epgMutex.withLock {
    db.withTransaction {
        catalog.clearChannels(id)
        catalog.clearVod(id)
        catalog.clearEpisodes(id)
        catalog.clearCategories(id)
        epg.clear(id)
        playlists.delete(id)
        // If the deleted playlist was the active one, the first remaining playlist becomes active.
        // If none remain, none is active.
        if (playlists.active() == null) {
            playlists.all().firstOrNull()?.let { playlists.setActive(it.id) }
        }
    }
}

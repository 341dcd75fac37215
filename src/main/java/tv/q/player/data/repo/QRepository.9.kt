/*
 * Coordinates playlist saves, deletes and refreshes behind coroutine locks. Saves and deletes run
 * on the IO dispatcher under the personal-library mutex: they call recoverMyListRestoreLocked
 * first, then take the per-playlist lock from catalogMutationLocks, so locks are always taken
 * library first, playlist second. A manual refresh updates the catalog and then the EPG, and only
 * one can run at a time.
 */
package tv.q.player.data.repo

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgCompletedImports
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    private val playlists: PlaylistDao,
    private val completedEpg: EpgCompletedImports,
    private val manualRefreshMutex: Mutex,
    private val catalogMutationLocks: CatalogMutationLocks,
    private val personalLibraryMutex: Mutex,
) {
    companion object {
        /** Shared OkHttp client using [QDns], fixed timeouts and redirects,
         *  decorated by [PlaylistRouting.decorate]. */
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        )
    }

    suspend fun savePlaylist(entity: PlaylistEntity) = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            // Runs while the library mutex is held, so no other save or delete can run between
            // this step and the mutation.
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(entity.id) { savePlaylistAction(entity) }
        }
    }

    suspend fun deletePlaylist(id: String): Unit = withContext(Dispatchers.IO) {
        personalLibraryMutex.withLock {
            recoverMyListRestoreLocked()
            catalogMutationLocks.withPlaylist(id) { deletePlaylistAction(id) }
        }
    }

    /** Refresh the active playlist's catalog, then its EPG. A catalog failure takes precedence over the EPG result. */
    suspend fun refreshAll(): Result<Unit> {
        // A caller that arrives while a refresh is running gets success at once, not the result of
        // the running refresh.
        if (!manualRefreshMutex.tryLock()) return Result.success(Unit)
        return try {
            val active = withContext(Dispatchers.IO) { playlists.active() }
                ?: return Result.failure(IllegalStateException("No playlist"))
            // The EPG revision is read before the catalog refresh and then passed to refreshEpg.
            val watermark = completedEpg.revision()
            // EPG scheduling is turned off here because the next line refreshes the EPG directly.
            val catalog = refresh(active.id, scheduleEpg = false)
            val epg = refreshEpg(active.id, completedRevision = watermark)
            // A failed catalog with a successful EPG returns the catalog failure. A successful
            // catalog returns the EPG result, whether that is success or failure.
            if (catalog.isFailure) catalog else epg
        } finally {
            // Runs on exceptions and on the early "No playlist" return, so the mutex is always
            // released.
            manualRefreshMutex.unlock()
        }
    }

    /**
     * Takes no lock itself, so these calls are not serialized by manualRefreshMutex.
     */
    suspend fun refresh(
        playlistId: String? = null,
        awaitEpg: Boolean = false,
        quiet: Boolean = false,
        scheduleEpg: Boolean = true,
    ): Result<Unit> = refreshCatalog(playlistId, awaitEpg, quiet, scheduleEpg)

}

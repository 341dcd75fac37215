/*
 * Refreshes a playlist's catalog and schedules its guide (EPG) ingest, handing the work to helpers
 * for the actual loading. A catalog refresh takes the shared personal-library mutex first and then
 * the per-playlist lock from CatalogMutationLocks, in that order. The shared HTTP client sets
 * 20-second connect and 60-second read timeouts and follows redirects.
 */
package tv.q.player.data.repo

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.q.player.data.epg.EpgFreshness
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val ingestScope: CoroutineScope,
    private val catalogMutationLocks: CatalogMutationLocks = CatalogMutationLocks(),
    private val personalLibraryMutex: Mutex = Mutex(),
) {

    /** Shared HTTP client using [QDns], decorated by [PlaylistRouting]. */
    companion object {
        fun okHttp(): OkHttpClient = PlaylistRouting.decorate(
            OkHttpClient.Builder()
                .dns(QDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        )
    }

    /**
     * True when the playlist's guide is due for ingest, judged from its last refresh
     * time and the configured refresh interval.
     */
    private suspend fun epgRefreshNeeded(playlistId: String): Boolean =
        EpgFreshness.shouldIngest(
            settings.lastEpgRefreshAt(playlistId),
            settings.epgRefreshHours(),
            24,
            System.currentTimeMillis(),
        )

    /**
     * Runs on the IO dispatcher and passes every flag through unchanged to refreshCatalogOf, so a
     * default call refreshes the active playlist and schedules its EPG without waiting for it.
     */
    private suspend fun refreshCatalog(
        id: String? = null,
        awaitEpg: Boolean = false,
        quiet: Boolean = false,
        scheduleEpg: Boolean = true,
        requireCompleteCatalog: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // A kotlinx Mutex is not reentrant, so nothing called inside this block may take
        // personalLibraryMutex again.
        personalLibraryMutex.withLock {
            // Runs under the mutex before any playlist is chosen, so it happens even when the
            // refresh then fails for lack of a playlist.
            recoverMyListRestoreLocked()
            // Falls back to the active playlist; with none, the refresh fails without throwing.
            (id ?: playlists.active()?.id
                ?: return@withLock Result.failure(IllegalStateException("No playlist"))).let { playlistId ->
                catalogMutationLocks.withPlaylist(playlistId) {
                    // Called only with both locks held, so refreshes of the same playlist never
                    // overlap.
                    refreshCatalogOf(
                        playlistId = playlistId,
                        quiet = quiet,
                        requireCompleteCatalog = requireCompleteCatalog,
                        scheduleEpg = scheduleEpg,
                        awaitEpg = awaitEpg,
                    )
                }
            }
        }
    }

    /** Schedules an EPG ingest for the active playlist, only if one is due. */
    fun scheduleEpgIngestForActive() {
        // Fire-and-forget: returns at once, and does nothing when no playlist is active.
        ingestScope.launch {
            playlists.active()?.id?.let { scheduleEpgIngest(it, announce = false, onlyIfDue = true) }
        }
    }

    /**
     * Yields 0L when no playlist is active.
     */
    suspend fun lastEpgRefreshAtForActive(): Long = withContext(Dispatchers.IO) {
        playlists.active()?.id?.let { settings.lastEpgRefreshAt(it) } ?: 0L
    }

}

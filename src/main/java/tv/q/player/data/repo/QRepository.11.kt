/*
 * Wraps the playlist, catalog and preference DAOs with coroutine entry points that act on the
 * active playlist, running reads on the IO dispatcher and EPG work on the injected ingest scope.
 * EPG refreshes go through a per-playlist ingest queue, and each queued job carries the
 * completed-import revision read when it was scheduled. progressMutex serializes continue-watching
 * clears with other holders of that lock.
 */
package tv.q.player.data.repo

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.q.player.data.epg.EpgCompletedImports
import tv.q.player.data.epg.EpgFreshness
import tv.q.player.data.epg.EpgIngestQueue
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PrefsDao
import kotlinx.coroutines.CoroutineScope

class QRepository(
    internal val playlists: PlaylistDao,
    internal val catalog: CatalogDao,
    internal val prefs: PrefsDao,
    context: Context,
    private val ingestScope: CoroutineScope
) {
    private val ingestQueue = EpgIngestQueue(ingestScope = ingestScope)

    private val completedEpg = EpgCompletedImports(context)

    internal val progressMutex = Mutex()

    /**
     * Quiet reconcile for the active playlist: fetches only if its revision is due.
     */
    fun ensureEpgFreshForActive() {
        ingestScope.launch {
            // Nothing happens when no playlist is active.
            val pid = playlists.active()?.id ?: return@launch
            val needQuiet = epgRefreshNeeded(pid)
            delay(EpgFreshness.quietIngestDelayMs(needQuiet))
            if (!needQuiet) return@launch
            // After the delay the active playlist is read again, and the ingest is dropped if it
            // changed, so switching playlists during the wait doesn't refresh the old one.
            val still = playlists.active() ?: return@launch
            if (still.id != pid) return@launch
            scheduleEpgIngest(playlistId = pid, announce = false, onlyIfDue = true)
        }
    }

    suspend fun clearLiveZaps(): Unit = withContext(Dispatchers.IO) {
        val id = playlists.active()?.id ?: return@withContext
        prefs.clearZaps(id, "LIVE")
    }

    suspend fun clearContinueWatching(): Unit = withContext(Dispatchers.IO) {
        // Captured before entering NonCancellable, whose context no longer reflects the caller's
        // cancellation, so the work can still see it.
        val callerContext = currentCoroutineContext()
        progressMutex.withLock {
            // Cancellation is checked once the lock is held; the clear itself is not cancellable.
            callerContext.ensureActive()
            withContext(NonCancellable) {
                clearContinueWatchingWork(this@QRepository, callerContext)
            }
        }
    }

    suspend fun lastCatalogRefreshAt(): Long = withContext(Dispatchers.IO) {
        // Yields 0 when no playlist is active.
        playlists.active()?.lastRefreshedAt ?: 0L
    }

    suspend fun liveChannelCount(): Int = withContext(Dispatchers.IO) {
        val pid = playlists.active()?.id ?: return@withContext 0
        // With a limit of 1 the result is only 0 or 1.
        catalog.channelsLimited(pid, 1).size
    }

    fun scheduleEpgIngest(playlistId: String, announce: Boolean = false, onlyIfDue: Boolean = false) {
        // Read at scheduling time rather than when the job runs, so refreshEpg receives the
        // revision as of the request.
        val requestedRevision = completedEpg.revision()
        ingestQueue.schedule(playlistId) {
            // Each queued refresh waits 2 s, then loads a 24-hour window; quiet is the inverse of
            // announce.
            delay(2000L)
            refreshEpg(
                id = playlistId,
                windowHours = 24,
                quiet = !announce,
                onlyIfDue = onlyIfDue,
                requestedRevision = requestedRevision
            )
        }
    }
}

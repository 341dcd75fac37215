/*
 * Refreshes the program guide for a playlist and builds the shared HTTP client used for network
 * loads. Each refresh resolves a playlist, skips work that is not due or already done for the same
 * source and window, then loads guide data from the playlist's guide URL or from the demo catalog.
 * Refreshes run one at a time under a mutex. Every attempt that reaches the load step bumps a
 * revision counter, whether it succeeds, fails or is cancelled. A non-quiet refresh also opens an
 * update notice, which is closed and followed up once the attempt ends.
 */
package tv.q.player.data.repo

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.q.player.data.local.EpgDao
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.net.QDns
import tv.q.player.player.PlaylistRouting

class QRepository
constructor(
        private val epg: EpgDao,
        private val settings: SettingsStore,
        private val playlists: tv.q.player.data.local.PlaylistDao,
        private val epgUpdates: tv.q.player.data.epg.EpgUpdateState,
        private val completedEpg: tv.q.player.data.epg.EpgCompletedImports
) {
    // Guide revision counter; any change tells observers to reload, so it is bumped even when the
    // load fails or is cancelled.
    private val _epgRevision = MutableStateFlow(0L)
    // Serializes EPG refreshes so concurrent ones queue instead of racing.
    private val epgMutex = Mutex()
    // Holds the notice id only while a non-quiet refresh is running, and null at all other times.
    private var activeEpgNotice: Long? = null

    // Raised while a quiet refresh runs; refreshes nested inside it inherit the flag.
    @Volatile private var quietLoad = false
    // SupervisorJob keeps one failed follow-up job from cancelling the others launched here.
    private val ingestScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        // Builds a new client with QDns for name lookups, a 20 s connect timeout, a 60 s read
        // timeout and redirect following, then passes it through PlaylistRouting.decorate.
        fun okHttp(): OkHttpClient =
                PlaylistRouting.decorate(
                        OkHttpClient.Builder()
                                .dns(tv.q.player.net.QDns)
                                .connectTimeout(20, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .followRedirects(true)
                                .build()
                )
    }
    suspend fun refreshEpg(
            id: String?,
            windowHours: Int?,
            quiet: Boolean,
            onlyIfDue: Boolean,
            requestedRevision: Long
    ): Result<Unit> =
            withContext(Dispatchers.IO) {
                epgMutex.withLock {
                    // If the id is null or matches no playlist, this falls back to the active
                    // playlist, and it fails only when that is also missing.
                    val active = id?.let { playlists.byId(it) } ?: playlists.active() ?: return@withContext Result.failure(IllegalStateException("No playlist"))
                    // Early returns here and below happen before quietLoad or the notice are
                    // touched, so the finally block has nothing to undo.
                    if (onlyIfDue && !epgRefreshNeeded(active.id)) return@withContext Result.success(Unit)

                    // Clamps the window to 12 to 168 hours: a request for 6 becomes 12, and one
                    // for 200 becomes 168.
                    val hours = (windowHours ?: settings.epgWindowHours()).coerceIn(12, 24 * 7)
                    val playlistSourceKey = PlaylistSourceKey.of(active)
                    if (completedEpg.satisfies(playlistSourceKey, hours, requestedRevision)) return@withContext Result.success(Unit)
                    val prevQuiet = quietLoad
                    // A quiet refresh raises the flag for its whole duration; the previous value
                    // is restored afterwards.
                    quietLoad = quiet || prevQuiet
                    // Only a non-quiet refresh opens an update notice.
                    val noticeId =
                            if (!quiet) {
                                epgUpdates.begin()
                            } else {
                                null
                            }
                    activeEpgNotice = noticeId
                    // Stays false unless the load and revision bump both finish, and is passed to
                    // finish() so the notice reports the outcome.
                    var completed = false
                    try {
                        val epgUrl = active.epgUrl
                        if (!epgUrl.isNullOrBlank()) {
                            ingestXmltv(active, epgUrl, hours)
                        } else if (active.type == "DEMO") {
                            // Clears the old guide before inserting the demo entries, so no
                            // earlier rows remain.
                            epg.clear(active.id)
                            epg.upsert(tv.q.player.demo.DemoCatalog.build().epg)
                        }

                        _epgRevision.value = _epgRevision.value + 1L
                        completed = true
                        completedEpg.completed(playlistSourceKey, hours)
                        Result.success(Unit)
                    } catch (cancelled: kotlinx.coroutines.CancellationException) {
                        _epgRevision.value = _epgRevision.value + 1L
                        throw cancelled
                    } catch (e: Throwable) {
                        // Catches Error too; the previous guide stays in place and the revision
                        // bump lets the UI reload it.
                        _epgRevision.value = _epgRevision.value + 1L
                        Log.w(
                                "QRepo",
                                "refreshEpg failed (${e.javaClass.simpleName}). Previous guide retained",
                        )
                        // Logs only the first eight stack frames, joined as Class.method:line > ….
                        Log.w(
                                "QRepo",
                                "refreshEpg site " +
                                        e.stackTrace.take(8).joinToString(" > ") {
                                            "${it.className}.${it.methodName}:${it.lineNumber}"
                                        },
                        )
                        // Generic message; the log above keeps the technical detail.
                        Result.failure(Exception("Guide update failed; previous guide retained"))
                    } finally {
                        quietLoad = prevQuiet
                        activeEpgNotice = null
                        noticeId?.let { notice ->
                            epgUpdates.finish(notice, completed)
                            // Runs in ingestScope so the follow-up happens outside the mutex and
                            // is not tied to the caller's coroutine.
                            ingestScope.launch { finishEpgRefresh(notice) }
                        }
                    }
                }
            }
}

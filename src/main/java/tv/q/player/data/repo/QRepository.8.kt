/*
 * Adds M3U playlists, activates a playlist and applies manual server updates, running all DAO work
 * on the IO dispatcher. addM3u stores a new playlist row, refreshes its catalog and checks the
 * channel preview, deleting the row if any step fails. Activation runs under the injected
 * personal-library mutex and calls recoverMyListRestoreLocked first. Manual server changes run
 * under a per-playlist catalog lock and refresh the catalog only when the update was applied.
 */
package tv.q.player.data.repo

import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import tv.q.player.data.local.CatalogDao
import tv.q.player.data.local.PlaylistDao
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.prefs.SettingsStore

class QRepository @Inject constructor(
    private val settings: SettingsStore,
    private val playlists: PlaylistDao,
    private val catalog: CatalogDao,
    private val catalogMutationLocks: CatalogMutationLocks,
    private val personalLibraryMutex: Mutex,
) {

    suspend fun addM3u(
        name: String,
        url: String,
        userAgent: String?,
        epgUrl: String?,
        makeActive: Boolean,
    ): String = withContext(Dispatchers.IO) {
        // A random UUID string is the new playlist's id and is the value the function returns.
        val id = UUID.randomUUID().toString()
        // A blank name becomes "M3U", the URL is trimmed, and a blank user agent or EPG URL is
        // stored as null; the last two fields are passed by position as false and 0L.
        playlists.upsert(
            PlaylistEntity(
                id = id,
                name = name.ifBlank { "M3U" },
                type = "M3U",
                server = null,
                username = null,
                password = null,
                m3uUrl = url.trim(),
                userAgent = userAgent?.takeIf { it.isNotBlank() },
                xmltvUrl = epgUrl?.takeIf { it.isNotBlank() },
                false,
                0L,
            ),
        )
        try {
            // getOrThrow turns a failed refresh Result into an exception, so the catch block below
            // handles it.
            refreshCatalog(
                id,
                awaitEpg = ConnectGate.awaitEpgBeforeHome(),
                keepOldOnFailure = true,
            ).getOrThrow()
            // At most 8 channels are read, so mayOpenHome only ever judges a count from 0 to 8.
            val preview = catalog.channelsLimited(id, 8)
            if (!ConnectGate.mayOpenHome(preview.size)) {
                error("Playlist loaded but no live channels")
            }
        } catch (e: Exception) {
            // A playlist that failed to load is removed again before the error propagates.
            deletePlaylist(id)
            // The original exception is rethrown after the row is deleted, so the caller sees the
            // real cause.
            throw e
        }
        // Activation and the onboarding flag are reached only after a successful load; with
        // makeActive false the playlist is saved but stays inactive.
        if (makeActive) activate(id)
        settings.markOnboardingComplete()
        id
    }

    suspend fun activate(id: String) {
        withContext(Dispatchers.IO) {
            // The body holds the mutex, so recoverMyListRestoreLocked runs under it, and an
            // unknown id throws from requireNotNull before playlists.activate runs.
            personalLibraryMutex.withLock {
                recoverMyListRestoreLocked()
                requireNotNull(playlists.byId(id)) { "Playlist not found" }
                playlists.activate(id)
            }
        }
    }

    suspend fun playlistForEdit(id: String): PlaylistEntity? =
        withContext(Dispatchers.IO) { playlists.byId(id) }

    suspend fun changeManualServer(
        id: String,
        label: String = "",
        base: String = "",
        action: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // The action string is mapped inside the lock; any value other than the four known ones
        // throws.
        catalogMutationLocks.withPlaylist(id) {
            when (
                val outcome = ManualServerUpdateApplier(
                    playlistDao = playlists,
                    mutationDao = catalog,
                    pendingPlaybackRefDao = null,
                    continueWatchingDao = null,
                    playbackLibraryDao = null,
                    movieDetailDao = null,
                ).apply(
                    PlaylistUpdate(
                        playlistId = id,
                        action = when (action) {
                            "change" -> PlaylistUpdateAction.Change
                            "rotate" -> PlaylistUpdateAction.RotateCredentials
                            "remount" -> PlaylistUpdateAction.Remount
                            "trigger" -> PlaylistUpdateAction.TriggerRefresh
                            else -> error("Unknown manual update action")
                        },
                        manualLabel = label,
                        manualBaseUrl = base,
                    ),
                )
            ) {
                is PlaylistUpdateOutcome.Applied -> when (
                    refreshCatalog(
                        playlistId = outcome.playlistId,
                        adult = false,
                        awaitEpg = ConnectGate.awaitEpgBeforeHome(),
                        keepOldOnFailure = true,
                    ).getOrThrow()
                ) {
                    is RefreshOutcome.ListUnchanged -> true
                    is RefreshOutcome.Settled -> error("Manual source server update failed")
                    is RefreshOutcome.Updated -> true
                }
                // These outcomes return false without a refresh, while Applied returns true on
                // Updated or ListUnchanged and throws on Settled.
                PlaylistUpdateOutcome.CancelledChanged -> false
                PlaylistUpdateOutcome.NoChanges -> false
                PlaylistUpdateOutcome.UnknownPlaylist -> false
            }
        }
    }

}

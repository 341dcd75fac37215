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
    // Competing version kept out of the build; QRepository.kt builds the other one (see README).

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

/*
 * Refreshes one playlist's catalog from its source by playlist type, stamps the sync time and
 * account limits, then optionally loads the guide now or schedules it for later, reporting the
 * outcome as a Result. quietLoad is set for the whole run and reset on every exit path.
 * Cancellation is rethrown, while any other error clears the load status and becomes a failure
 * result.
 */
package tv.q.player.data.repo

import android.util.Log
import tv.q.player.demo.DemoCatalog
import java.util.concurrent.CancellationException

@Suppress("LongParameterList")
internal suspend fun QRepository.refreshCatalogBlock(
    playlistId: String,
    quiet: Boolean,
    requireCompleteCatalog: Boolean,
    scheduleEpg: Boolean,
    awaitEpg: Boolean,
): Result<Unit> {
    // A missing playlist fails at once, before quietLoad or any progress state is touched.
    val entity = playlists.byId(playlistId)
        ?: return Result.failure(IllegalStateException("No playlist"))
    try {
        quietLoad = quiet
        if (!quiet) {
            _catalogProgress.value = CatalogProgress("Connecting…")
            _loadStatus.value = "Connecting…"
            setProgress("Loading live channels…")
        }
        // These start as the stored values and only the Xtream branch replaces them, so M3U and
        // DEMO refreshes keep the existing expiry and connection limit.
        var expiresAt = entity.expiresAtMs
        var maxConns = entity.maxConnections
        when (entity.type) {
            "XTREAM" -> {
                val creds = refreshXtream(
                    entity,
                    ingestEpgNow = false,
                    requireCompleteCatalog = requireCompleteCatalog,
                )
                // The pair returned by refreshXtream is read as expiry first, then maximum
                // connections.
                expiresAt = creds.first
                maxConns = creds.second
            }
            "M3U" -> refreshM3u(entity, requireCompleteCatalog)
            "DEMO" -> {
                val result = DemoCatalog.build()
                catalog.replaceLive(entity.id, result.categories, result.channels)
                catalog.clearVod(entity.id)
                catalog.upsertVod(result.vod)
                epg.clear(entity.id)
                epg.upsert(result.epg)
            }
        }
        // The row is read again, so what the refresh stored (such as an M3U's guide URL) stays.
        playlists.upsert(
            (playlists.byId(entity.id) ?: entity).copy(
                lastRefreshedAt = System.currentTimeMillis(),
                expiresAtMs = expiresAt,
                maxConnections = maxConns,
            ),
        )
        if (!requireCompleteCatalog) settings.markOnboardingComplete()
        // DEMO already wrote its own guide above, and quiet refreshes never load or schedule the
        // guide.
        if (entity.type != "DEMO" && !quiet && scheduleEpg) {
            if (awaitEpg) {
                setProgress("Loading TV guide…")
                refreshEpg(entity.id)
                setProgress("Playlist ready")
            } else {
                scheduleEpgIngest(entity.id, announce = ConnectGate.announceBackgroundEpg())
            }
        }
    } catch (cancel: CancellationException) {
        quietLoad = false
        throw cancel
    } catch (t: Throwable) {
        _loadStatus.value = null
        Log.e("QRepo", "refresh failed (${t.javaClass.simpleName}); details withheld")
        quietLoad = false
        return Result.failure(t)
    }
    quietLoad = false
    return Result.success(Unit)
}

/*
 * Runs two independent coroutine loops under one parent job: one schedules EPG ingest for the
 * active playlist, the other refreshes the channel catalog. start() launches both as children of a
 * single job. Each pass re-reads settings and timestamps, using defaults when a read throws, and
 * leaves the staleness decision to EpgFreshness or CatalogFreshness.
 */
package tv.q.player.data.epg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

/**
 * Background EPG and catalog maintenance.
 *
 * Keeps guide data current for the active playlist: first catch-up shortly
 * after boot, then periodic staleness checks. A second loop keeps the
 * channel catalog fresh in the same way.
 *
 * Lifetime: bound to a SupervisorJob on the IO dispatcher that this class
 * never cancels.
 */
class EpgRefreshScheduler(
    private val repo: QRepository,
    private val settings: SettingsStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var job: Job? = null

    fun start() {
        val current = job
        // A second call while the loops run does nothing. Once the job has finished or been
        // cancelled, a call launches fresh loops.
        if (current != null && current.isActive) return
        // The parent job stays active as long as either child loop runs.
        job = scope.launch {
            launch { epgLoop() }
            launch { catalogLoop() }
        }
    }

    // ---- EPG guide-data keepalive ----

    private suspend fun epgLoop() {
        // The first delay depends on the last attempt time and the interval, with 45 seconds as
        // the floor passed in.
        val first = runCatching { settings.epgRefreshHours() }.getOrDefault(24)
        val lastAttemptAt = runCatching { repo.lastEpgRefreshAtForActive() }.getOrDefault(0L)
        val start = EpgFreshness.bootDelayMs(
            lastMs = lastAttemptAt,
            autoHours = first,
            windowHours = 24,
            nowMs = System.currentTimeMillis(),
            playFirstMs = 45_000L,
        )
        delay(start)
        while (currentCoroutineContext().isActive) {
            val now = System.currentTimeMillis()
            // Re-read on every pass, so a changed interval takes effect within one 15-minute tick
            // (900,000 ms).
            val hours = runCatching { settings.epgRefreshHours() }.getOrDefault(24)
            val lastAt = runCatching { repo.lastEpgRefreshAtForActive() }.getOrDefault(0L)
            if (EpgFreshness.shouldIngest(lastAt, hours, 24, now)) {
                // Schedules the ingest without waiting for it to finish.
                repo.scheduleEpgIngestForActive()
            }
            delay(900_000L)
        }
    }

    // ---- Catalog keepalive ----

    private suspend fun catalogLoop() {
        // A failed count defaults to 1, so errors take the 2-minute start. Only a count of zero or
        // less gets the 8-second start.
        val catalogCount = runCatching { repo.liveChannelCount() }.getOrDefault(1)
        val firstStart = if (catalogCount <= 0) {
            8_000L
        } else {
            120_000L
        }
        delay(firstStart)

        while (currentCoroutineContext().isActive) {
            val now = System.currentTimeMillis()
            val lastRefresh = runCatching { repo.lastCatalogRefreshAt() }.getOrDefault(0L)
            // A failed read also counts as 1 here, so an error is never reported as an empty
            // catalog.
            val channels = runCatching { repo.liveChannelCount() }.getOrDefault(1)
            if (CatalogFreshness.needsRefresh(
                    lastMs = lastRefresh,
                    nowMs = now,
                    liveCount = channels,
                )
            ) {
                // Failures are ignored; the next check tries again.
                runCatching { repo.refresh() }
            }
            // Waits 6 hours (21,600,000 ms) between catalog checks.
            delay(21_600_000L)
        }
    }
}

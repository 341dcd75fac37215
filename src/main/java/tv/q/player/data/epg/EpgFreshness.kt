/*
 * Decides when playlist XMLTV must be fetched again and how long to wait at boot. Automatic
 * scheduling and guide coverage are combined into one guard.
 */
package tv.q.player.data.epg

/** Pure rules for whether playlist EPG needs a full re-download. */
object EpgFreshness {
    /** Minimum remaining guide coverage, in hours, before a refresh is needed. */
    const val MIN_AHEAD_HOURS = 6
    /** Hard cap between full re-downloads of an unchanged provider feed. */
    const val MAX_AGE_HOURS = 8

    /**
     * True when the provider XMLTV should be fetched and ingested again.
     */
    fun needsRefresh(
        lastRefreshMs: Long,
        windowHours: Int,
        nowMs: Long,
        minAheadHours: Int = MIN_AHEAD_HOURS,
    ): Boolean {
        // A refresh that was never recorded always needs a fetch.
        if (lastRefreshMs <= 0) return true
        // Refreshes at least every eight hours, whatever the window.
        if (nowMs - lastRefreshMs >= MAX_AGE_HOURS * 3_600_000L) return true
        val horizonMs = ingestedUntil(lastRefreshMs, windowHours)
        // Window 12h, refreshed 7h ago: coverage ends in 5h, which is below 6, so refresh. With
        // window 0, ingestedUntil is 0, so this is always true.
        return horizonMs - nowMs < minAheadHours * 3_600_000L
    }

    /**
     * The background guard: start only when automatic refresh is enabled and either
     * the cycle is due or the stored guide is stale. This function does not itself
     * prepare, download, parse, or write anything.
     */
    fun shouldIngest(
        lastMs: Long,
        autoHours: Int,
        windowHours: Int,
        nowMs: Long,
    ): Boolean {
        // When automatic refresh is off, nothing starts, even if the guide is stale or was never
        // fetched.
        if (autoHours <= 0) return false
        if (lastMs <= 0) return true
        return EpgAutoRefresh.due(lastMs, autoHours, nowMs) ||
            needsRefresh(lastMs, windowHours, nowMs)
    }

    /**
     * A due ingest starts 8 seconds after boot; otherwise the caller's play-first delay is used.
     */
    fun bootDelayMs(
        lastMs: Long,
        autoHours: Int,
        windowHours: Int,
        nowMs: Long,
        playFirstMs: Long,
    ): Long = if (shouldIngest(lastMs, autoHours, windowHours, nowMs)) {
        8_000L
    } else {
        playFirstMs
    }

    /** End of the guide window covered by the last refresh, or 0 when unknown. */
    fun ingestedUntil(lastRefreshMs: Long, windowHours: Int): Long =
        if (lastRefreshMs > 0 && windowHours > 0) lastRefreshMs + windowHours * 3_600_000L else 0L

    /** Extra delay before a due ingest starts. */
    fun quietIngestDelayMs(shouldIngest: Boolean): Long = if (shouldIngest) 8_000L else 0L
}

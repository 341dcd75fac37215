package tv.q.player.data.epg

/**
 * Timing settings for background catalog loading. Data work only; no results are hidden.
 */
object BackgroundLoad {
    /** Yield, in milliseconds, between background fetch pages. */
    const val YieldMs = 20L

    /** Whether progress reporting is skipped for quiet background loads. */
    const val skipProgressWhenQuiet = true

    /** Delay after startup before the first catalog load runs. */
    const val CatalogDelayMs = 120_000L
}

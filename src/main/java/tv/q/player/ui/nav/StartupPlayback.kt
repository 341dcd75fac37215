/*
 * Holds launch timing rules: a check for preparing live playback early, plus fixed boot delays.
 */
package tv.q.player.ui.nav

/**
 * Launch-time ordering: live playback may be prepared before its metadata,
 * and the first catalog paint and EPG ingest are delayed after boot.
 */
object StartupPlayback {

    /**
     * Requires live, no start offset (startMs zero or negative) and a non-blank URL.
     */
    fun prepareLiveBeforeMetadata(live: Boolean, url: String, startMs: Long): Boolean =
        live && startMs <= 0L && url.isNotBlank()

    /** Delay before the first catalog paint. */
    const val CatalogPaintDelayMs: Long = 8_000

    /** First EPG ingest after boot — delayed past the catalog load on purpose. */
    const val EpgIngestBootDelayMs: Long = 45_000
}

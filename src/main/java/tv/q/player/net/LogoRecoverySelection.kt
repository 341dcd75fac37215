/*
 * Picks a logo from local byte sources in the order hq, legacy, bundled, marking it not to persist
 * with zero freshness. The network lambda runs only when all three are null.
 */
package tv.q.player.net

object LogoRecoverySelection {
    suspend fun choose(
        hq: ByteArray?,
        legacy: ByteArray?,
        bundled: ByteArray?,
        network: suspend () -> LogoDownload,
    ): LogoDownload = if (hq != null) {
        LogoDownload(hq, persist = false, freshForMs = 0)
    } else if (legacy != null) {
        LogoDownload(legacy, persist = false, freshForMs = 0)
    } else if (bundled != null) {
        LogoDownload(bundled, persist = false, freshForMs = 0)
    } else {
        network()
    }
}

/*
 * Produces a one-line connection summary: run pings an endpoint with a HEAD request and, only when
 * that succeeds, times a download, then label turns the two results into text. Failures become
 * sentinel values rather than exceptions: the ping gives -1 and the download gives null, which
 * pingLabel and label turn into "Unreachable" or a ping-only text. Both URLs can be overridden
 * through system properties. OkHttp's execute blocks the calling thread, so run does too.
 */
package tv.q.player.ui.settings

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Measures the connection on request: a ping to a public endpoint and, when it
 * is reachable, a small download to estimate throughput.
 */
object ConnectionCheck {

    /**
     * Picks a format by which values are present. For example, ping 45 with 2,000,000 bytes/s
     * gives "Stable  45 ms  ·  16.0 Mbps".
     */
    fun label(pingMs: Long?, bytesPerSec: Long?): String = when {
        pingMs == null && bytesPerSec == null -> "Idle"
        pingMs != null && bytesPerSec != null ->
            "${pingLabel(pingMs)}  ·  ${speedLabel(bytesPerSec)}"
        pingMs != null -> pingLabel(pingMs)
        else -> speedLabel(bytesPerSec ?: 0L)
    }

    /**
     * A negative value is the failure sentinel. 150 ms falls in the 80–179 band and gives "Fair
     * 150 ms".
     */
    fun pingLabel(pingMs: Long) = when {
        pingMs < 0 -> "Unreachable"
        pingMs < 80 -> "Stable  $pingMs ms"
        pingMs < 180 -> "Fair  $pingMs ms"
        else -> "Weak  $pingMs ms"
    }

    fun speedLabel(bytesPerSec: Long): String {
        // Converts bytes to megabits: 1,500,000 bytes/s × 8 / 1,000,000 = 12.0 Mbps.
        val mbps = bytesPerSec * 8.0 / 1_000_000.0
        return "%.1f Mbps".format(mbps)
    }

    /** Pings first; only when reachable does it time a small probe download. */
    fun run(http: OkHttpClient = OkHttpClient()): String {
        val ping = pingMs(http)
        // Stops before downloading, so an unreachable host costs only one failed request.
        if (ping < 0) return pingLabel(-1)
        val speed = downloadBytesPerSec(http)
        return label(ping, speed)
    }

    private fun pingMs(http: OkHttpClient): Long {
        val start = System.currentTimeMillis()
        return try {
            http.newCall(
                Request.Builder()
                    .url(System.getProperty("q.check.trace", "https://www.cloudflare.com/cdn-cgi/trace"))
                    .head().build(),
            ).execute().use { }
            // Any HTTP status counts as reachable, because execute throws only on I/O failure. The
            // time includes connection setup.
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1L
        }
    }

    private fun downloadBytesPerSec(http: OkHttpClient): Long? {
        val start = System.currentTimeMillis()
        return try {
            http.newCall(
                Request.Builder()
                    .url(System.getProperty("q.check.download", "https://speed.cloudflare.com/__down?bytes=1500000"))
                    .build(),
            ).execute().use { response ->
                if (!response.isSuccessful) return null
                // Reads the whole body into memory just to count its size.
                val bytes = response.body?.bytes()?.size ?: return null
                // Scales to per second; 1,500,000 bytes in 1,200 ms gives 1,250,000 bytes/s. The
                // floor of 1 ms avoids dividing by zero.
                bytes * 1000L / (System.currentTimeMillis() - start).coerceAtLeast(1)
            }
        } catch (e: Exception) {
            null
        }
    }
}

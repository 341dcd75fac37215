/*
 * Pure rules that decide whether a URL can be served from the held download line and how a read
 * position relates to what is written. Positions are compared against the written prefix plus an 8
 * MiB read-ahead and against a 4 MiB tail before the declared length.
 */
package tv.q.player.player

import java.net.URI
import java.net.URLDecoder

object VodLinePlan {
    // Read-ahead allowed past the written prefix (8 MiB).
    const val AHEAD = 8L shl 20

    // Positions within this distance of the declared length count as the cue tail (4 MiB).
    const val CUE_TAIL = 4L shl 20

    /**
     * Any non-blank URL qualifies unless ".m3u8" appears anywhere in it, case-insensitively,
     * including in the query.
     */
    fun canHold(url: String): Boolean = url.isNotBlank() && !url.contains(".m3u8", true)
    // Two URLs name the same stream when their hosts match case-insensitively and their
    // percent-decoded paths are equal.
    fun sameStream(active: String?, requested: String): Boolean {
        if (active == null || active.isBlank() || requested.isBlank()) return false
        if (active == requested) return true
        // A URI that cannot be parsed or a path that cannot be decoded makes runCatching fall back
        // to false.
        return runCatching {
            val current = URI(active)
            val next = URI(requested)
            current.host.equals(next.host, true) &&
                URLDecoder.decode(current.rawPath.orEmpty(), "UTF-8") ==
                URLDecoder.decode(next.rawPath.orEmpty(), "UTF-8")
        }.getOrDefault(false)
    }
    /**
     * Any URL that does not name the active stream needs a new HTTP connection.
     */
    fun opensHttp(activeUrl: String?, requested: String): Boolean = !sameStream(activeUrl, requested)
    // A request advances the download when it lies within the read-ahead of the written prefix,
    // or, when the length is known, before the cue tail.
    fun advancesDownload(
        position: Long,
        written: Long,
        length: Long,
        ahead: Long = AHEAD
    ): Boolean =
        position <= written + ahead ||
            (length > 0 && (position < length - CUE_TAIL))

    /**
     * With 10 MiB written and a 100 MiB length, position 98 MiB is past 18 MiB and at least 96
     * MiB, so it is a cue probe; with a known length this is always the opposite of
     * advancesDownload.
     */
    fun isCueProbe(position: Long, written: Long, length: Long, ahead: Long = AHEAD): Boolean =
        length > 0 && position > written + ahead && position >= length - CUE_TAIL

    // Keep reading until the request is covered and the read-ahead is filled, or once the
    // line has been quiet for at least keepaliveMs.
    fun keepReading(
        written: Long,
        readFloor: Long,
        need: Long,
        quietMs: Long = 0L,
        ahead: Long = AHEAD,
        keepaliveMs: Long = 2_000L
    ): Boolean = written < need || written - readFloor < ahead || quietMs >= keepaliveMs
}

/*
 * Builds Xtream-style provider URLs from a server address, user name, password and ids. Every
 * builder first passes the server through normalizeServer, so callers may give a bare host or one
 * with trailing slashes. The two timeshift builders share one UTC formatter for the start time.
 * User, password and ids are inserted as given, with no escaping.
 */
package tv.q.player.data.remote.xtream

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * URL builders for Xtream Codes-style provider endpoints.
 */
object XtreamUrls {
    /**
     * Start times render as date, colon, then hour and minute joined by a dash, always in UTC; for
     * example, epoch 0 ms gives 1970-01-01:00-00.
     */
    private val startFmt: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC)

    fun normalizeServer(raw: String): String {
        val s = raw.trim()
        val withScheme = if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
        return withScheme.trimEnd('/')
    }

    fun liveHls(server: String, user: String, pass: String, id: String): String =
        "${normalizeServer(server)}/live/$user/$pass/$id.m3u8"

    fun liveTs(server: String, user: String, pass: String, id: String): String =
        "${normalizeServer(server)}/live/$user/$pass/$id"

    fun movie(server: String, user: String, pass: String, id: String, ext: String): String {
        // A blank or whitespace-only extension falls back to mp4.
        val e = ext.trim().trimStart().ifBlank { "mp4" }
        return "${normalizeServer(server)}/movie/$user/$pass/$id.$e"
    }

    fun series(server: String, user: String, pass: String, id: String, ext: String): String {
        val e = ext.trim().trimStart().ifBlank { "mp4" }
        return "${normalizeServer(server)}/series/$user/$pass/$id.$e"
    }

    fun timeshift(
        server: String,
        user: String,
        pass: String,
        streamId: String,
        startEpochMs: Long,
        durationMin: Int,
        ext: String = "ts",
    ): String {
        val start = startFmt.format(Instant.ofEpochMilli(startEpochMs))
        // A duration of zero or less is raised to 1 minute, while timeshiftPhp below passes
        // durationMin unchanged.
        val dur = durationMin.coerceAtLeast(1)
        return "${normalizeServer(server)}/timeshift/$user/$pass/$dur/$start/$streamId.$ext"
    }

    fun timeshiftPhp(
        server: String,
        user: String,
        pass: String,
        streamId: String,
        startEpochMs: Long,
        durationMin: Int,
    ): String {
        val start = startFmt.format(Instant.ofEpochMilli(startEpochMs))
        return "${normalizeServer(server)}/streaming/timeshift.php?username=$user&password=$pass&stream=$streamId&start=$start&duration=$durationMin"
    }

    fun xmltv(server: String, user: String, pass: String): String =
        "${normalizeServer(server)}/xmltv.php?username=$user&password=$pass"

    /**
     * Returns just the normalized base followed by one slash.
     */
    fun playerApi(server: String): String =
        "${normalizeServer(server)}/"
}

/*
 * Turns raw Xtream expiry values into epoch milliseconds and then into short captions. It works on
 * values from parseXtreamExpDate, where 0 means no known expiry.
 */
package tv.q.player.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Parses Xtream expiry dates and builds expiry captions. */
object PlaylistExpiry {

    fun parseXtreamExpDate(raw: String?): Long {
        val v = raw?.trim().orEmpty()
        // Empty, "0", "null" and "unlimited" (in any case) all mean no expiry.
        if (v.isEmpty() || v == "0" || v.equals("null", true) || v.equals("unlimited", true)) return 0L
        // Any non-numeric text also falls back to 0.
        val n = v.toLongOrNull() ?: return 0L
        // Values below 10^10 are unix seconds; larger ones are already milliseconds.
        return if (n < 10_000_000_000L) n * 1000L else n
    }

    fun caption(nowMs: Long, expiresAtMs: Long): String? {
        // No known expiry gives no caption.
        if (expiresAtMs <= 0L) return null
        // toDays truncates toward zero, so 36 hours ahead gives 1 ("Expires tomorrow").
        val days = TimeUnit.MILLISECONDS.toDays(expiresAtMs - nowMs)
        return when {
            expiresAtMs < nowMs -> "Playlist expired"
            days == 0L -> "Expires today"
            days == 1L -> "Expires tomorrow"
            days < 14L -> "Expires in $days days"
            else -> "Expires ${SimpleDateFormat("d MMM yyyy", Locale.UK).format(Date(expiresAtMs))}"
        }
    }
}

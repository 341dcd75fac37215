/*
 * Formats epoch milliseconds with SimpleDateFormat in the device's default zone and locale, and
 * works out how long a ticking clock should wait before it refreshes.
 */
package tv.q.player.ui.clock

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Locale-aware formatting in the device time zone for the small Q clocks. */
object QClock {
    fun zone(): TimeZone = TimeZone.getDefault()

    fun format(
        timestampMs: Long,
        pattern: String,
        locale: Locale = Locale.getDefault(),
    ): String = SimpleDateFormat(pattern, locale).apply {
        timeZone = zone()
    }.format(Date(timestampMs))

    /** HH:mm using the device timezone. */
    fun nowHm(nowMs: Long = System.currentTimeMillis()): String =
        format(nowMs, "HH:mm")

    /** Single standardized corner stamp: EEE d MMM  HH:mm in device zone/locale. */
    fun pageLabel(nowMs: Long = System.currentTimeMillis()): String =
        format(nowMs, "EEE d MMM  HH:mm")

    /** Alias for [pageLabel]. */
    fun nowLabel(nowMs: Long = System.currentTimeMillis()): String = pageLabel(nowMs)

    /** HH:mm in the device timezone. */
    fun hm(timestampMs: Long): String = format(timestampMs, "HH:mm")

    /**
     * Milliseconds until the next minute boundary, clamped to 250 ms .. 15 s.
     */
    fun nextTickMs(nowMs: Long = System.currentTimeMillis()): Long {
        // Example: at 12:00:40.000, msIntoMinute is 40000, so the raw wait of 20000 is cut to
        // 15000. At 12:00:59.900 the wait of 100 is raised to 250, so that tick lands just after
        // the minute turns.
        val msIntoMinute = nowMs % 60_000L
        return (60_000L - msIntoMinute).coerceAtLeast(250L).coerceAtMost(15_000L)
    }

    /** Ms to wait before the label changes (at least 250 ms, no 15s cap). */
    fun nextMinuteMs(nowMs: Long = System.currentTimeMillis()): Long =
        (60_000L - (nowMs % 60_000L)).coerceAtLeast(250L)
}

/*
 * Turns raw VOD timestamps and release dates into comparable numbers, treating unparsable or
 * non-positive input as absent.
 */
package tv.q.player.data.repo

import java.time.LocalDate

object VodDates {
    /**
     * Blank, non-numeric, zero or negative text all yield 0, which keepAdded treats as unknown.
     */
    fun addedSeconds(raw: String?): Long =
        raw?.trim()?.toLongOrNull()?.takeIf { it > 0L } ?: 0L

    /** Keeps the previous added time unless the incoming one is positive. */
    fun keepAdded(previous: Long, incoming: Long): Long =
        if (incoming > 0L) incoming else previous

    /**
     * Sort key in epoch days: a full ISO date if present, else the leading
     * year, else [fallbackYear]; years outside 1880..2100 are ignored.
     */
    fun releaseKey(raw: String?, fallbackYear: Int): Long {
        val value = raw?.trim().orEmpty()
        // Only the first ten characters are parsed, so "2021-05-03T10:00" yields 2021-05-03.
        val full = if (value.length >= 10) {
            runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
        } else null
        if (full != null && full.year in 1880..2100) return full.toEpochDay()
        val year = value.take(4).toIntOrNull()
            ?.takeIf { it in 1880..2100 }
            ?: fallbackYear.takeIf { it in 1880..2100 }
        // With no usable year, for example raw "abc" and fallbackYear 0, Long.MIN_VALUE sorts the
        // item before every real date.
        return if (year != null) LocalDate.of(year, 1, 1).toEpochDay() else Long.MIN_VALUE
    }
}

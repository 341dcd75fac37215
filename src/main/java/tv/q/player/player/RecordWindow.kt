/*
 * Computes a recording's start and stop window, its wake-hold length, and whether exact alarms may
 * be used. Each function takes now as a parameter and reads no clock, so results depend only on
 * the inputs.
 */
package tv.q.player.player

import android.os.Build

/** Pure arithmetic for a recording's time window and its wake hold. */
object RecordWindow {
    /** Extra time the wake hold lasts past the planned stop. */
    const val WakeBufferMs = 30_000L

    /** Longest wake hold. */
    const val MaxHoldMs = 8L * 60 * 60 * 1000

    /** Starts closer to now than this are clamped and don't count as later. */
    const val MinLeadMs = 5_000L

    /** Start and stop times of a usable window. */
    data class Plan(val startAt: Long, val stopAt: Long)

    /** Wake-hold length covering the rest of the capture plus the wake buffer, clamped between one minute and [MaxHoldMs]. */
    fun holdMs(stopAt: Long, now: Long): Long =
        (stopAt - now + WakeBufferMs).coerceIn(60_000L, MaxHoldMs)

    /** True when the start is more than [MinLeadMs] ahead of now. */
    fun startsLater(startMs: Long, now: Long): Boolean = startMs > now + MinLeadMs

    /** Below Android 12 exact alarms need no grant; from then on only with it. */
    fun useExact(sdkInt: Int, canScheduleExact: Boolean): Boolean =
        sdkInt < Build.VERSION_CODES.S || canScheduleExact

    /**
     * Null when the end is not after both the start and now. A start within [MinLeadMs] of now
     * is moved to now + [MinLeadMs], but kept at least one tick before the end.
     */
    fun plan(startMs: Long, endMs: Long, now: Long): Plan? =
        if (endMs <= startMs || endMs <= now) {
            // An end at or before the start, or already past, yields no plan; with start 1_000 and
            // end 1_000, the result is null.
            null
        } else {
            // With now = 0, a start of 2_000 moves to 5_000. If the end is 3_000, that start is
            // clamped to 2_999 so it stays before the stop. A start of 10_000 is kept unchanged.
            Plan(
                startAt = if (startMs > now + MinLeadMs) startMs else (now + MinLeadMs).coerceAtMost(endMs - 1),
                stopAt = endMs,
            )
        }
}

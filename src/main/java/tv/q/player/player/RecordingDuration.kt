/*
 * Turns a listed hour count into an end time in milliseconds, or null for other counts or
 * overflow.
 */
package tv.q.player.player

internal object RecordingDuration {
    val hours = listOf(1, 2, 3)
    const val defaultIndex = 0

    fun endAt(now: Long, hours: Int): Long? {
        if (hours !in this.hours || now > Long.MAX_VALUE - hours * 3_600_000L) {
            return null
        }
        return now + hours * 3_600_000L
    }
}

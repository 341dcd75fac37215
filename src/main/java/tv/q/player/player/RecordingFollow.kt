/*
 * Small, pure rules for following a growing recording file: how long to wait before a retry, when
 * the file has reached its size cap, and when it counts as stalled.
 */
package tv.q.player.player

internal object RecordingFollow {
    /**
     * 16 GiB cap that fileFull checks against.
     */
    const val MaxFileBytes = 16L * 1024L * 1024L * 1024L

    /**
     * Doubles from 1000 ms per attempt and stops growing at attempt 3, so attempts 0, 1, 2 and 3
     * or more wait 1000, 2000, 4000 and 8000 ms, and negative attempts wait 1000.
     */
    fun retryWaitMs(attempt: Int): Long = (1000L shl attempt.coerceIn(0, 3)).coerceAtMost(8000L)

    fun fileFull(size: Long): Boolean = size >= MaxFileBytes

    fun finished(stopped: Boolean): Boolean = stopped

    fun stalled(quietMs: Long, bytes: Long): Boolean = bytes > 64L && quietMs >= 12_000L
}

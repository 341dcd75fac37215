/*
 * Decides whether a failed or stuck stream is retried, how long to wait, what the viewer sees and
 * when the retry count clears. It keeps no state: callers pass the attempt number, timestamps and
 * player flags on each call.
 */
package tv.q.player.ui.player

/**
 * Playback stall policy: retry backoff, retry budget, stuck-buffer watchdog and the user-facing
 * message. Kept pure so it can be tested on the JVM.
 */
object PlayerStall {

    const val viewModelSchedulesRecovery = false
    const val sessionOwnsRecovery = true

    /** Playback error code for a live stream that fell behind its live window. */
    const val BehindLiveWindow = 1002

    fun isBehindLiveWindow(errorCode: Int): Boolean = errorCode == BehindLiveWindow

    /** Backoff before a retry: 1.2s, 2.4s, 3.6s … capped at 8s. */
    fun delayMs(attempt: Int): Long = (1200L * attempt.coerceAtLeast(1)).coerceAtMost(8000L)

    /** Retries allowed before giving up. */
    const val MaxRetries = 6

    /** A ready stream must stay up this long before its retry count resets. */
    const val StableReadyMs = 30_000L

    /** Buffering longer than this counts as stuck. */
    const val StuckBufferMs = 10_000L

    /**
     * Attempts 0 through 5 retry; attempt 6 and above, or any negative attempt, means give up.
     */
    fun shouldRetry(attempt: Int): Boolean = attempt in 0 until MaxRetries

    /**
     * This follows shouldRetry, so the failure text appears exactly when shouldRetry returns
     * false.
     */
    fun userMessage(attempt: Int): String =
        if (shouldRetry(attempt)) "Reconnecting\u2026"
        else "Couldn\u2019t play this stream. Try another channel, or check the playlist."

    fun isStuckBuffering(buffering: Boolean, startedAtMs: Long, nowMs: Long): Boolean =
        buffering && nowMs - startedAtMs >= StuckBufferMs

    /** A delayed recovery still applies only if no newer job replaced it, the player is alive and
     *  watched, and it is meant to be playing or is buffering. */
    fun shouldRecoverAfterDelay(
        jobGen: Int,
        liveGen: Int,
        released: Boolean,
        watching: Boolean,
        playWhenReady: Boolean,
        buffering: Boolean,
    ): Boolean {
        // A differing generation means a newer recovery job has replaced this one.
        if (jobGen != liveGen) return false
        if (!released && watching) return playWhenReady || buffering
        return false
    }

    /**
     * A readyAtMs of 0 or below means the stream is not ready, so the count never resets.
     */
    fun shouldResetRetries(readyAtMs: Long, nowMs: Long): Boolean =
        readyAtMs > 0L && nowMs - readyAtMs >= StableReadyMs
}

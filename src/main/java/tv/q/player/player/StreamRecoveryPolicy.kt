/*
 * Pure position rules used by stream recovery.
 */
package tv.q.player.player

object StreamRecoveryPolicy {
    const val EndToleranceMs = 15_000L
    const val StallMs = 10_000L

    /**
     * VOD with known duration ending over 15 s early; e.g. duration 600 000 at 580 000 gives true.
     */
    fun prematureEnd(
        live: Boolean,
        position: Long,
        duration: Long,
    ): Boolean =
        !live && duration > 0 && duration - position.coerceAtLeast(0L) > EndToleranceMs

    fun resumePosition(
        live: Boolean,
        position: Long,
        lastPosition: Long,
    ): Long =
        if (live) 0
        else if (position > 0) position else lastPosition.coerceAtLeast(0L)
}

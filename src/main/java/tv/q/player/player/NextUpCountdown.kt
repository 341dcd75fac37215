/*
 * Counts a next-up prompt down from 8 s by default as tick is called repeatedly with elapsed time.
 */
package tv.q.player.player

/**
 * Keeps the next-up prompt tied to playback that is actually advancing. Buffering
 * or a pending recovery cannot consume the final seconds.
 */
class NextUpCountdown(private var remainingMs: Long = 8_000) {
  /**
   * Rounds up for display: 7,001 ms shows 8 and 0 ms shows 0.
   */
  val seconds: Int get() = ((remainingMs + 999L) / 1000L).toInt()
  val complete: Boolean get() = remainingMs == 0L

  fun tick(
    elapsedMs: Long,
    playing: Boolean,
    advanced: Boolean,
    recovering: Boolean,
    ended: Boolean,
    wantsPlayback: Boolean,
  ) {
    if (!wantsPlayback || recovering) return
    // Counts down only while playback advances, or once the source has ended.
    if ((playing && advanced) || ended) {
      // Negative elapsed time counts as zero, and the clamp lets complete become exactly true.
      remainingMs = (remainingMs - elapsedMs.coerceAtLeast(0L)).coerceAtLeast(0L)
    }
  }
}

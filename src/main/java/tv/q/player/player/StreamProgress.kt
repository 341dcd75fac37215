/*
 * Watches playback position to flag a stall, meaning 10 s without movement, and steady progress,
 * meaning 30 s of movement with no gap over 2.5 s.
 */
package tv.q.player.player

internal class StreamProgress {
  var position: Long = 0L
    private set
  private var movedAt = -1L
  private var stableSince = -1L

  fun reset() {
    movedAt = -1L
    stableSince = -1L
  }

  /** A small forward jitter does not refresh the watchdog; returns true once no progress was seen for 10 s. */
  fun observe(current: Long, now: Long, eligible: Boolean): Boolean {
    if (!eligible) {
      reset()
      position = current
      return false
    }
    // Forward moves under 50 are ignored, while a rewind or the first sample always counts as
    // movement.
    if (movedAt < 0L || current < position || current - position >= 50L) {
      if (movedAt < 0L || current < position || now - movedAt > 2500L) stableSince = now
      position = current
      movedAt = now
    }
    if (now - movedAt > 2500L) stableSince = -1L
    return now - movedAt >= 10_000L
  }

  fun stableProgress(now: Long): Boolean = stableSince >= 0L &&
    now - stableSince >= 30_000L &&
    now - movedAt <= 2_500L
}

/*
 * Classifies a position against a duration as None, InProgress or Watched, using VodResume's start
 * rule for the lower bound. It also derives what to persist and the seek-bar fill. Persisting goes
 * through retain, which calls of on both the stored and the new reading and then storedPosition,
 * so a finished title stays finished when it is replayed.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.ContinueItem

/**
 * The ONE rule for what "played" means, and the helpers that apply it.
 *
 * PURE — no Android/Compose imports, so the whole policy is unit-testable without a device.
 */
object VodWatch {

    /**
     * Percentage at/above which a title counts as watched.
     */
    const val CompleteRatio = 95L

    /** Watch mark for [positionMs] against [durationMs]. */
    fun of(positionMs: Long?, durationMs: Long = 0L): WatchMark = when {
        // A missing position means never played, whatever the duration.
        positionMs == null -> WatchMark.None
        // This is checked before the resume test and uses the same 95% cutoff as VodResume's
        // restart. With an unknown duration of 0, nothing can be Watched.
        durationMs > 0 && positionMs >= durationMs * CompleteRatio / 100 -> WatchMark.Watched
        // VodResume.startMs turns a <=2s tap into "start over", so anything it says to resume
        // from has genuinely been started, and nothing below it has.
        VodResume.startMs(positionMs, durationMs) > 0 -> WatchMark.InProgress
        else -> WatchMark.None
    }

    /** Mark for a stored ContinueItem — same rule. */
    fun of(item: ContinueItem?): WatchMark = of(item?.positionMs, item?.durationMs ?: 0L)

    /**
     * The single "is this an in-progress resume point" test.
     */
    fun inContinue(mark: WatchMark): Boolean = mark == WatchMark.InProgress

    /** Stored position for the strip/seen-mask. */
    fun storedPosition(positionMs: Long, durationMs: Long): Long =
        // finished → park on the credits (duration).
        if (of(positionMs, durationMs) == WatchMark.Watched && durationMs > 0) durationMs else positionMs

    /**
     * Resume + duration to PERSIST from a live player/probe reading: a non-watched live read
     * must never overwrite a finished watch already stored. Otherwise the live duration wins when
     * known and the position is stored via [storedPosition].
     */
    fun retain(
        existingPosition: Long?,
        existingDuration: Long,
        positionMs: Long,
        durationMs: Long,
    ): Pair<Long, Long> {
        // A replay's live position starts near zero; saving it over a finished episode would make
        // it InProgress again. Back off and keep the prior finished state instead.
        val existingWasWatched = of(existingPosition, existingDuration) == WatchMark.Watched
        // Only a stored Watched state paired with a non-Watched new reading takes this branch. Any
        // other combination falls through to the normal update.
        if (existingWasWatched && of(positionMs, durationMs) != WatchMark.Watched) {
            // A Watched mark needs a positive duration, so this parks on the stored duration, the
            // same place storedPosition would put a finished title.
            return (existingDuration.takeIf { it > 0 } ?: existingPosition ?: positionMs) to
                existingDuration
        }
        // A live duration of 0 keeps the stored one, so live 0 with stored 3,600,000 persists
        // 3,600,000.
        val dur = if (durationMs > 0) durationMs else existingDuration
        // A position at or past 95% snaps to the duration, so 3,500,000 of 3,600,000 is stored as
        // 3,600,000.
        return storedPosition(positionMs, dur) to dur
    }

    /**
     * Seek-bar fill fraction, clamped.
     */
    fun barFraction(positionMs: Long, durationMs: Long): Float =
        if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)
}

/*
 * Turns VOD seek keys into a SeekGesture that the caller keeps between key events. delta decides
 * whether a key seeks, start opens the gesture and applies its first hop, advance handles each
 * repeat of the held key, and releaseTarget or releaseNavigation reads the outcome on key up.
 * Every target is clamped to [0, duration], and the hold ladder is timed from startedMs. A
 * navigation tap begins without moving the target; it becomes an ordinary seek on its first
 * applied repeat, or yields a -1 or 1 step when released unheld.
 */
package tv.q.player.ui.player

/** Seek keys and hold-to-scan gestures for VOD playback. A held key extends the gesture and
 *  accelerates along a ladder (press = 10s · held 1.5s = 30s · 3s = 1m · 6s = 2m). */
object PlayerSeek {
    const val HoldMs = 450L
    /** Minimum spacing between applied repeats of a held key. */
    const val RepeatMs = 300L

    /** The seek delta a key carries on VOD, or null when it does not seek. Live and blocked input
     *  never seek. Left/Right nudge only from Hidden, Timeline or Transport; Select seeks only when
     *  the focused transport button is Rewind or Fast forward. */
    fun delta(
        key: SeekKey,
        live: Boolean,
        blocked: Boolean,
        stage: PlayerHudStage,
        index: Int,
    ): Long? {
        // This check comes before the key, so a live or blocked press never seeks, not even Rewind
        // or Forward.
        if (live || blocked) return null
        return when (key) {
            // Left and Right return null in Rail and Tools, where PlayerHud.pad uses those keys to
            // move within the row.
            SeekKey.Left -> if (stage == PlayerHudStage.Hidden || stage == PlayerHudStage.Timeline ||
                stage == PlayerHudStage.Transport
            ) -PlayerHud.SKIP_MS else null
            SeekKey.Right -> if (stage == PlayerHudStage.Hidden || stage == PlayerHudStage.Timeline ||
                stage == PlayerHudStage.Transport
            ) PlayerHud.SKIP_MS else null
            SeekKey.Rewind -> -PlayerHud.SCAN_MS
            SeekKey.Forward -> PlayerHud.SCAN_MS
            // Select seeks only on Rewind (-30_000) or Fast forward (30_000); other slots give 0,
            // which takeIf turns into null.
            SeekKey.Select ->
                if (stage == PlayerHudStage.Transport) PlayerHud.transportDelta(index, false).takeIf { it != 0L }
                else null
            SeekKey.Other -> null
        }
    }

    /** Position after a signed seek delta, saturating instead of overflowing and clamped to
     *  `[0, duration]`; a non-positive duration means the end is unknown. */
    private fun move(posMs: Long, delta: Long, durationMs: Long): Long =
        (if (delta > 0L && posMs > Long.MAX_VALUE - delta) Long.MAX_VALUE else posMs + delta)
            .coerceIn(0L, if (durationMs > 0L) durationMs else Long.MAX_VALUE)

    fun start(
        keyCode: Int,
        delta: Long,
        position: Long,
        duration: Long,
        now: Long,
        sourceId: String = "",
        navigationTap: Boolean = false,
    ): SeekGesture {
        // A navigation tap keeps the target at the current position. Otherwise the first hop lands
        // at once, so position 5_000 with delta -10_000 clamps to 0.
        val base = if (navigationTap) 0L else delta
        return SeekGesture(
            keyCode, delta, move(position, base, duration), duration,
            startedMs = now, nextAtMs = now + RepeatMs,
            sourceId = sourceId, navigationTap = navigationTap,
        )
    }

    /** A repeat of the same held key: marks the gesture held and, once the repeat spacing has
     *  passed (or for a navigation tap), folds one more ladder step into the target. */
    fun advance(gesture: SeekGesture, now: Long): SeekGesture =
        if (now < gesture.nextAtMs && !gesture.navigationTap) gesture.copy(held = true)
        else gesture.copy(
            targetMs = move(gesture.targetMs, step(gesture.baseDelta, now - gesture.startedMs), gesture.durationMs),
            nextAtMs = now + RepeatMs, held = true, navigationTap = false,
        )

    /** The hold ladder, magnitude per level (floor 10s): ≥1.5s→30s · ≥3s→1m · ≥6s→2m. */
    fun step(base: Long, heldMs: Long): Long {
        // With base -10_000 held for 4_000 ms the result is -60_000; with base 120_000 held for
        // 500 ms the result is 120_000, since the larger of base and ladder wins.
        val mag = when {
            heldMs >= 6_000L -> 120_000L
            heldMs >= 3_000L -> 60_000L
            heldMs >= 1_500L -> 30_000L
            else -> 10_000L
        }
        // The sign follows the base delta; the magnitude is never below |base|.
        return if (base < 0) -maxOf(kotlin.math.abs(base), mag) else maxOf(kotlin.math.abs(base), mag)
    }

    /** The seek target to apply on key release, or null unless the release matches the gesture's
     *  key and non-empty source and was neither cancelled nor blocked. */
    fun releaseTarget(
        gesture: SeekGesture,
        keyCode: Int,
        cancelled: Boolean,
        blocked: Boolean,
        sourceId: String,
    ): Long? = gesture.targetMs.takeIf {
        // A gesture opened as a navigation tap and never advanced yields no target here;
        // releaseNavigation handles that release instead.
        !gesture.navigationTap && !cancelled && !blocked && gesture.keyCode == keyCode &&
            sourceId.isNotEmpty() && sourceId == gesture.sourceId
    }

    /** Direction (-1 or 1) of a navigation tap released without being held, or 0. */
    fun releaseNavigation(
        gesture: SeekGesture,
        cancelled: Boolean,
        blocked: Boolean,
        sourceId: String,
    ): Int = if (!gesture.navigationTap || gesture.held || cancelled || blocked ||
        sourceId.isEmpty() || sourceId != gesture.sourceId
    ) 0 else if (gesture.baseDelta < 0) -1 else 1
}

/*
 * Idle timeout choices for the guide. Saved values snap to the nearest choice, with ties going to
 * the smaller value because minBy keeps the first, so 90 becomes 60. A timeout of 0 never becomes
 * due.
 */
package tv.q.player.ui.guide

import kotlin.math.abs

/**
 * Idle timeout settings for the Guide.
 */
object GuideIdle {
    /** Selectable timeouts in seconds. `0` turns the feature off. */
    val seconds: List<Int> = listOf(0, 60, 120, 180, 300)

    const val DefaultSec = 120

    /**
     * Values not in the list fall back to plain seconds, so 90 gives "90s".
     */
    fun label(sec: Int): String = when (sec) {
        0 -> "Off"
        60 -> "1 minute"
        120 -> "2 minutes"
        180 -> "3 minutes"
        300 -> "5 minutes"
        else -> "${sec}s"
    }

    /**
     * Snap an arbitrary saved value onto the nearest selectable one.
     */
    fun clamp(sec: Int): Int = seconds.minBy { abs(it - sec) }

    /** True once [idleMs] has elapsed past the configured [timeoutSec]. */
    fun due(idleMs: Long, timeoutSec: Int): Boolean =
        timeoutSec > 0 && idleMs >= timeoutSec * 1_000L
}

/*
 * Pure helpers for a recording's still frame: choosing seek positions, naming the cached JPEG, and
 * judging darkness by luminance.
 */
package tv.q.player.player

object RecordingStill {
    /** Default capture position, ten seconds in. */
    const val PreferredMs = 10_000L

    /** Choose a safe position; unknown-duration titles use [PreferredMs]. */
    fun pickMs(durationMs: Long): Long =
        if (durationMs <= 0) PreferredMs
        else if (durationMs < 3_000) 500L
        else if (durationMs < 12_000) (durationMs / 2).coerceAtLeast(500L)
        else PreferredMs

    /** The next capture position after [triedMs], or null when it would come too close to the end. */
    fun laterMs(durationMs: Long, triedMs: Long): Long? {
        val next = triedMs + 15_000L
        // Positions advance by 15 s; for duration 40 000 and tried 25 000, the check is 41 000 ≥
        // 40 000, so the result is null.
        return if (durationMs > 0 && triedMs + 16_000L >= durationMs) null else next
    }

    fun cacheName(id: String, bytes: Long, modified: Long): String {
        // Disallowed characters become underscores, and putting the size and modification time in
        // the name makes it differ when the file changes.
        val safe = id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "recording" }
        return "$safe-$bytes-$modified.jpg"
    }

    /** Approximate integer luminance. */
    fun luminance(argb: Int): Int {
        val r = (argb shr 16) and 0xff
        val g = (argb shr 8) and 0xff
        val b = argb and 0xff
        // Weights are 0.3, 0.6 and 0.1; pure white gives (765 + 1530 + 255) / 10 = 255.
        return (r * 3 + g * 6 + b) / 10
    }

    /** True for no samples or a near-black average. */
    fun tooDark(samples: IntArray): Boolean =
        samples.isEmpty() || samples.average() < 8.0
}

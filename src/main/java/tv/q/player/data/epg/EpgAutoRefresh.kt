/*
 * Lists the selectable guide-refresh intervals with their labels. The due check is false when
 * refresh is off or was never recorded.
 */
package tv.q.player.data.epg

/** Automatic background guide-refresh schedule. [due] is the single decision point. */
object EpgAutoRefresh {
    /** Selectable intervals in hours; 0 = off. */
    val hours = listOf(6, 12, 24, 48, 0)

    /**
     * Values outside the fixed list get a generic label; for example, 3 gives "Every 3h".
     */
    fun label(h: Int): String = when (h) {
        0 -> "Off"
        6 -> "Every 6 hours"
        12 -> "Every 12 hours"
        24 -> "Every 24 hours"
        48 -> "Every 2 days"
        else -> "Every ${h}h"
    }

    /** True when a background fetch should run now for the given interval. */
    fun due(lastMs: Long, hours: Int, nowMs: Long): Boolean =
        hours > 0 && lastMs > 0 && nowMs - lastMs >= hours * 3_600_000L
}

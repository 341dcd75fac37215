/*
 * Refreshes the catalog on open when there are no live channels, no refresh was ever recorded, or
 * eight hours have passed.
 */
package tv.q.player.data.epg

/** Pure rule for whether the stored catalog should be refreshed on app open. */
object CatalogFreshness {
    /**
     * Refresh on open only when there is nothing to show, or after [MAX_AGE_HOURS]
     * since the last refresh.
     */
    const val MAX_AGE_HOURS = 8

    /**
     * For example, a last refresh 7h59m ago with channels present returns false.
     */
    fun needsRefresh(lastMs: Long, nowMs: Long, liveCount: Int = 1): Boolean =
        liveCount <= 0 ||
            lastMs <= 0 ||
            nowMs - lastMs >= MAX_AGE_HOURS * 3_600_000L
}

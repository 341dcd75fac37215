/*
 * Times guide refreshes to whole minutes and decides when rails are kept.
 */
package tv.q.player.ui.home

internal object HomeEpgRefresh {
    private const val MinuteMs = 60_000L

    /**
     * At 125_000 ms it waits 55_000 ms; exactly on a minute boundary it waits a full minute.
     */
    fun delayUntilNextMinute(nowMs: Long): Long =
        nowMs.mod(MinuteMs).let { elapsed -> if (elapsed != 0L) MinuteMs - elapsed else MinuteMs }

    /**
     * True when the watching id is unchanged, including when both ids are null.
     */
    fun keepRails(previousWatchingId: String?, nextWatchingId: String?): Boolean =
        previousWatchingId == nextWatchingId
}

/*
 * Chooses which channels and time span of the guide grid to load, and when a result may replace
 * what is painted. A quick pass uses fastSlice and fastEndMs before slice covers a wider band.
 * Windows and generations let callers reset the cache and drop stale results, while
 * seedFromNowNext and keepUntilReady keep something on screen until real programmes arrive.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.ui.nav.ListCenterLock

object GuideGridLoad {
    const val SettleMs = 50L
    const val IdleFillMs = 320L
    private const val BandSize = 24
    private const val MaxChannels = 48
    private const val BeforeSelected = 12
    const val FastCount = 8
    const val FastAheadMs = 3 * 60 * 60_000L

    fun slice(channels: List<Channel>, aroundIndex: Int): List<Channel> {
        if (channels.isEmpty()) return emptyList()
        // Snaps to the start of the 24-row band, then backs up 12 rows, so index 30 gives band
        // start 24 and slice start 12, covering rows 12 to 59.
        val start = ((aroundIndex.coerceIn(0, channels.lastIndex) / BandSize) * BandSize - BeforeSelected)
            .coerceAtLeast(0)
        return channels.drop(start).take(MaxChannels)
    }

    fun fastSlice(channels: List<Channel>, aroundIndex: Int): List<Channel> {
        if (channels.isEmpty()) return emptyList()
        val selected = aroundIndex.coerceIn(0, channels.lastIndex)
        // Small window placed around the selected row for the first paint.
        val start = ListCenterLock.firstVisible(selected, 6, channels.size)
        return channels.drop(start).take(FastCount)
    }

    /**
     * Looks three hours ahead but never past the full window's end.
     */
    fun fastEndMs(startMs: Long, fullEndMs: Long): Long = (startMs + FastAheadMs).coerceAtMost(fullEndMs)

    /** True when the latest programme ends no more than 30 minutes before [endMs]. */
    fun coverageComplete(programmes: List<Programme>, endMs: Long): Boolean {
        if (programmes.isEmpty()) return false
        // Only the latest end counts, so earlier gaps do not make coverage incomplete.
        val cachedEnd = programmes.maxOf { it.endMs }
        return cachedEnd >= endMs - 30 * 60_000L
    }

    fun pending(channels: List<Channel>, loadedIds: Set<String>): List<Channel> = channels.filter { it.id !in loadedIds }

    /** Channels that have no programmes in [grid] yet. */
    fun pendingUnloaded(channels: List<Channel>, grid: Map<String, List<Programme>>): List<Channel> =
        channels.filter { grid[it.id].isNullOrEmpty() }

    /**
     * Any change of start, end or epgRevision forces a reset, and a null cache always does.
     */
    fun resetRequired(cached: GuideGridWindow?, requested: GuideGridWindow): Boolean = cached != requested

    /**
     * Requiring both window and generation to still match discards a load that finished after a
     * newer request.
     */
    fun publishAllowed(
        activeWindow: GuideGridWindow?,
        requestedWindow: GuideGridWindow,
        activeGeneration: Long,
        requestGeneration: Long,
    ): Boolean = activeWindow == requestedWindow && activeGeneration == requestGeneration

    fun band(index: Int): Int = index.coerceAtLeast(0) / BandSize

    /**
     * Up to [reach] rows in each direction around [current].
     */
    fun neighborIds(ids: List<String>, current: String, reach: Int = 2): List<String> {
        val i = ids.indexOf(current)
        if (i < 0) return emptyList()
        val out = ArrayList<String>(reach * 2)
        // Earlier neighbours are inserted at the front so output keeps list order, and indices
        // past either end are skipped; ids a to e around c with reach 2 give a,b,d,e.
        for (delta in 1..reach) ids.getOrNull(i - delta)?.let { out.add(0, it) }
        for (delta in 1..reach) ids.getOrNull(i + delta)?.let { out.add(it) }
        return out
    }

    /**
     * Delay the load only when there is neither a snapshot nor a seed to paint.
     */
    fun shouldDelayLoad(hasSnapshot: Boolean, hasSeed: Boolean = false): Boolean = !hasSnapshot && !hasSeed

    /**
     * Paint seed from NowNext: NOW then NEXT for every channel that has either.
     * Empty when there are no channels or no NowNext data.
     */
    fun seedFromNowNext(channels: List<Channel>, nowNext: Map<String, NowNext>): Map<String, List<Programme>> {
        if (channels.isEmpty() || nowNext.isEmpty()) return emptyMap()
        return buildMap {
            for (channel in channels) {
                val nn = nowNext[channel.id] ?: continue
                val rows = listOfNotNull(nn.now, nn.next)
                if (rows.isNotEmpty()) put(channel.id, rows)
            }
        }
    }

    /**
     * Takes [incoming] once it has programmes for at least one visible row;
     * otherwise keeps [previous].
     */
    fun keepUntilReady(
        previous: Map<String, List<Programme>>,
        incoming: Map<String, List<Programme>>,
        visibleIds: Set<String>,
    ): Map<String, List<Programme>> {
        if (incoming.isEmpty()) return previous
        // Incoming data that covers only off-screen channels is ignored.
        return if (visibleIds.any { !incoming[it].isNullOrEmpty() }) incoming else previous
    }

    /** Monotonic generation for discarding stale background loads. */
    fun nextGeneration(activeGeneration: Long): Long = activeGeneration + 1L
}

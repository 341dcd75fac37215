/*
 * Wraps a downstream collector and forwards every emitted list cut to at most limit items.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.VodItem

/**
 * Collector mapuvuoči Flow<List<VodItem>> uz apakškopu.
 */
class VodLimitCollector(
    private val collector: FlowCollector<List<VodItem>>,
    private val limit: Int,
) : FlowCollector<List<VodItem>> {
    override suspend fun emit(value: List<VodItem>) {
        // A negative limit is raised to 0, so take returns an empty list instead of throwing.
        collector.emit(value.take(limit.coerceAtLeast(0)))
    }
}

/*
 * A flow that trims every list the source emits to limit items by collecting the source through a
 * VodLimitCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.VodItem

/**
 * Flow<List<VodItem>>, kas katru emisiju apgriež ar [limit].
 */
class VodLimitFlow(
    private val source: Flow<List<VodItem>>,
    private val limit: Int,
) : Flow<List<VodItem>> {
    /**
     * Each collect call starts a new collection of the source, and the limit stays fixed from
     * construction.
     */
    override suspend fun collect(collector: FlowCollector<List<VodItem>>) =
        source.collect(VodLimitCollector(collector, limit))
}

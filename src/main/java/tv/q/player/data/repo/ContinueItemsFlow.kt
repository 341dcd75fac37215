/*
 * Exposes a flow of ContinueItem lists built from ContinueArtworkRow lists, collecting upstream
 * through a ContinueItemsCollector for each subscriber.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.ContinueItem

class ContinueItemsFlow(
    private val upstream: Flow<List<ContinueArtworkRow>>,
) : Flow<List<ContinueItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContinueItem>>) {
        upstream.collect(ContinueItemsCollector(collector))
    }
}

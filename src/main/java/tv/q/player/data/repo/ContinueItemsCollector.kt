/*
 * Forwards each ContinueArtworkRow list downstream as a list of each row's item, in the same
 * order; an empty list stays empty.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.ContinueItem

class ContinueItemsCollector(
    private val downstream: FlowCollector<List<ContinueItem>>,
) : FlowCollector<List<ContinueArtworkRow>> {
    override suspend fun emit(value: List<ContinueArtworkRow>) {
        downstream.emit(value.map { it.item })
    }
}

/*
 * Reshapes a stream of progress entity lists into maps keyed by item id, and each collect hands
 * the source's values to a new ContinueItemMapCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.ContinueItem

class ContinueItemMapFlow(
    private val source: Flow<List<ProgressEntity>>
) : Flow<Map<String, ContinueItem>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Map<String, ContinueItem>>) {
        source.collect(ContinueItemMapCollector(collector))
    }
}

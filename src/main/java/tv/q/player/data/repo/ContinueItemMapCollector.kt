/*
 * Builds a map from itemId to model for each progress list it receives.
 */
package tv.q.player.data.repo

import tv.q.player.data.local.ProgressEntity
import tv.q.player.data.model.ContinueItem

class ContinueItemMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Map<String, ContinueItem>>
) : kotlinx.coroutines.flow.FlowCollector<List<ProgressEntity>> {
    override suspend fun emit(value: List<ProgressEntity>) {
        // When two entities share an itemId, associate keeps the later one, so [a:1, a:2] yields a
        // single entry holding the model of a:2.
        collector.emit(value.associate { it.id to it.toModel() })
    }
}

/*
 * Takes each search history list from upstream and forwards the query of every entry downstream,
 * keeping the order and any duplicates.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.SearchHistoryEntity

class SearchQueriesCollector(
    private val downstream: FlowCollector<List<String>>,
) : FlowCollector<List<SearchHistoryEntity>> {
    override suspend fun emit(value: List<SearchHistoryEntity>) {
        downstream.emit(value.map { it.query })
    }
}

/*
 * Adapts a flow of search history entities into a flow of query strings; each collection
 * subscribes upstream through a SearchQueriesCollector wrapping the caller's collector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.SearchHistoryEntity

class SearchQueriesFlow(
    private val upstream: Flow<List<SearchHistoryEntity>>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(SearchQueriesCollector(collector))
    }
}

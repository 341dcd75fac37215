/*
 * Truncates each upstream channel list to its first limit entries.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Channel

class FavouriteChannelsFlow(
    private val upstream: Flow<List<Channel>>,
    private val limit: Int,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // Negative limits clamp to 0, giving empty lists instead of take throwing.
        upstream.collect { list -> collector.emit(list.take(limit.coerceAtLeast(0))) }
    }
}

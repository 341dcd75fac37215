/*
 * Wraps a channel flow so each collection passes through a LimitedChannelsCollector, where a null
 * limit leaves lists untouched and a negative one yields empty lists.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Channel

/** Applies an optional limit to each upstream emission. */
internal class LimitedChannelsFlow(
    private val upstream: Flow<List<Channel>>,
    private val limit: Int?,
) : Flow<List<Channel>> {

    override suspend fun collect(collector: FlowCollector<List<Channel>>) =
        upstream.collect(LimitedChannelsCollector(collector, limit))
}

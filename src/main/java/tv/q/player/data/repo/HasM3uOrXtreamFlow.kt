/*
 * Turns a flow of playlist lists into a flow of flags, collecting upstream through a
 * HasM3uOrXtreamCollector once for each subscriber.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

class HasM3uOrXtreamFlow(
    private val upstream: Flow<List<Playlist>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HasM3uOrXtreamCollector(collector))
    }
}

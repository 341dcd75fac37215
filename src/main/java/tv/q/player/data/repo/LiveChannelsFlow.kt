/*
 * Adapts the entity flow as a cold flow: every collect call starts a fresh upstream collection
 * through a new LiveChannelsCollector, and all of these collectors write to the same repository
 * fields.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

internal class LiveChannelsFlow(
    private val upstream: Flow<List<ChannelEntity>>,
    private val playlist: Playlist,
    private val filter: String,
    private val limit: Int?,
    private val repository: QRepository,
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        upstream.collect(LiveChannelsCollector(collector, playlist, filter, limit, repository))
    }
}

/*
 * Unpacks the category ids and flag, then forwards every list from the catalog's limited channel
 * query, suspending until that flow completes.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import tv.q.player.data.model.Channel

internal suspend fun emitVisibleChannels(
    repository: QRepository,
    collector: FlowCollector<List<Channel>>,
    pair: Pair<List<String>, Boolean>,
    playlistId: String,
    limit: Int,
) {
    val (ids, includeUnassigned) = pair
    collector.emitAll(
        repository.catalog.observeVisibleChannelsLimited(playlistId, ids, includeUnassigned, limit)
            .map { rows -> rows.map { it.toModel() } },
    )
}

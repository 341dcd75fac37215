/*
 * Converts each emitted list of channel entities to models, reconciles it with the repository's
 * previous live-channel list and forwards the result downstream. The result and its key are cached
 * on the repository for the next emission.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.epg.CatalogHold
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

internal class LiveChannelsCollector(
    private val collector: FlowCollector<List<Channel>>,
    private val playlist: Playlist,
    private val filter: String,
    private val limit: Int?,
    private val repository: QRepository,
) : FlowCollector<List<ChannelEntity>> {
    override suspend fun emit(value: List<ChannelEntity>) {
        val fresh = value.map { it.toModel() }
        // A null limit gives the same key as limit 0: playlist id "p1", filter "ALL" and no limit
        // give "p1|ALL|0".
        val k = playlist.id + "|" + filter + "|" + (limit ?: 0)
        // FAV results skip CatalogHold and go out exactly as fetched, but they still overwrite the
        // cache and key below.
        val merged = if (filter == "FAV") fresh
        else CatalogHold.accept(repository.lastLiveCh, fresh, repository.lastLiveChKey == k)
        repository.lastLiveCh = merged
        repository.lastLiveChKey = k
        collector.emit(merged)
    }
}

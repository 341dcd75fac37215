/*
 * Chooses the live channel source for a filter and playlist, wraps it in LiveChannelsFlow and
 * repo.visibleChannels, and relays every emission downstream.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Playlist

/**
 * Emits the live channels for [filter]: all channels, a user list ("LIST:"
 * prefix) or a category. Without a playlist the cached live state is cleared
 * and an empty list is emitted.
 */
internal suspend fun FlowCollector<List<Channel>>.emitLiveChannelsFor(
    repo: QRepository,
    pl: Playlist?,
    filter: String,
    limit: Int?,
) {
    val visible = if (pl == null) {
        // The list and its key are reset together, so no key stays paired with old channels.
        repo.lastLiveCh = emptyList()
        repo.lastLiveChKey = null
        flowOf(emptyList())
    } else {
        val source: Flow<List<ChannelEntity>> = when {
            // ALL without a limit asks for 2500 channels, and ALL with limit 100 asks for 100.
            filter == "ALL" -> repo.observeVisibleAllChannels(pl.id, limit ?: 2500)
            // LIST:fav becomes list id fav, and neither the playlist id nor the limit reaches this
            // query.
            filter.startsWith("LIST:") -> repo.lists.observeListChannels(filter.removePrefix("LIST:"))
            // Any other filter is treated as a category id, limited only when a limit is given.
            limit != null -> repo.catalog.observeChannelsInCategory(pl.id, filter, limit)
            else -> repo.catalog.observeChannelsInCategoryAll(pl.id, filter)
        }
        repo.visibleChannels(LiveChannelsFlow(source, pl, filter, limit, repo))
    }
    emitAll(visible)
}

/** The call form of the repository's `Flow<List<Channel>>.visibleChannels()`. */
private fun QRepository.visibleChannels(flow: Flow<List<Channel>>): Flow<List<Channel>> = flow.visibleChannels()

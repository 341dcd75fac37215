package tv.q.player.data.repo

import tv.q.player.data.local.ChannelEntity
import tv.q.player.data.local.PlaylistEntity
import tv.q.player.data.model.Channel

/** One page of channel matches for the playlist. */
internal suspend fun QRepository.searchChannelPage(
    p: PlaylistEntity,
    q: String,
    offset: Int,
): List<Channel> = catalog.searchChannels(p.id, q, offset)
    .map(ChannelEntity::toModel)

/*
 * Fetches a channel's now and next programmes, using its tvg id as guide key or its own id when
 * absent; either may be null.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

internal suspend fun nowNext(
    channel: Channel,
    repository: QRepository,
    now: Long,
): NowNext {
    val xmltvId = channel.tvgId ?: channel.id
    val dao = repository.epg
    val channelId = channel.id
    return NowNext(
        dao.now(xmltvId, channelId, now)?.toModel(),
        dao.next(xmltvId, channelId, now)?.toModel(),
    )
}

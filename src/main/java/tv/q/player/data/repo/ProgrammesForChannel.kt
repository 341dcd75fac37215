/*
 * Fetches a channel's EPG programmes from two hours before now up to windowHours ahead, and yields
 * an empty list if the query fails.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

 suspend fun QRepository.programmesForChannel(
    channel: Channel,
    now: Long,
    windowHours: Int,
    limit: Int,
): List<Programme> {
        val epgChannelId = channel.tvgId ?: channel.id
        val hoursBack = 2L
        // A request of 0 hours becomes 1, and 500 becomes 336.
        val hoursAhead = windowHours.coerceIn(1, 336).toLong()
        val from = now - hoursBack * 3_600_000L
        val until = now + hoursAhead * 3_600_000L
        return runCatching {
            epg.windowForChannel(epgChannelId, channel.id, from, until, limit)
                .map { it.toModel() }
        }.getOrElse {
            emptyList()
        }
    }

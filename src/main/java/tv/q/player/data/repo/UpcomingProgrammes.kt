/*
 * Fetches a channel's upcoming programmes from repository.epg, keyed by tvgId or, when that is
 * null, the channel id.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

class UpcomingProgrammes(
    private val channel: Channel,
    private val repository: QRepository,
    private val now: Long,
) {
    suspend operator fun invoke(): List<Programme> {
        val epgKey = channel.tvgId ?: channel.id
        return repository.epg.upcoming(epgKey, channel.id, now).map { it.toModel() }
    }
}

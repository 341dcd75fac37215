/*
 * Adapts the repository's channel lookup into a suspending function from id to channel, or null.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.repo.QRepository

internal class ChannelByIdRef(
    private val repo: QRepository,
) : suspend (String) -> Channel? {
    override suspend fun invoke(id: String): Channel? = repo.channelById(id)
}

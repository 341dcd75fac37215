/*
 * Adapts the repository's visibility check into a suspending predicate usable wherever a suspend
 * (Channel) -> Boolean is expected.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.repo.QRepository

internal class ChannelVisibleRef(
    private val repo: QRepository,
) : suspend (Channel) -> Boolean {
    override suspend fun invoke(channel: Channel): Boolean = repo.isChannelVisible(channel)
}

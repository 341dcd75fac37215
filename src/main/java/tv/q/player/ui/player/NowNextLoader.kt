/*
 * Fetches now/next programme info for one fixed channel from the player's repository on each call.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

internal class NowNextLoader(
    private val viewModel: PlayerViewModel,
    private val channel: Channel,
) {
    suspend operator fun invoke(): NowNext = viewModel.repo.nowNext(channel)
}

/*
 * Fetches, through the repository, programmes for the given channels between start and fastEnd
 * with the flag false, returned as a map from string key to programme list.
 */
package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

internal class PrefetchNext(
    private val model: GuideViewModel,
    private val fast: List<Channel>,
    private val start: Long,
    private val fastEnd: Long,
) {
    suspend operator fun invoke(): Map<String, List<Programme>> =
        model.repo.programmesForChannels(fast, start, fastEnd, false)
}

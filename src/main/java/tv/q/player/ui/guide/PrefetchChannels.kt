/*
 * Suspends until the repository's live channel flow for the id emits a non-empty list, then
 * returns that list.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

import tv.q.player.data.model.Channel

// Stage of GuideViewModel.prefetchNeighbors: waits for the first non-empty live channel list.
internal class PrefetchChannels(private val model: GuideViewModel, private val nid: String) {
    /**
     * The predicate form of first stops collecting once it matches, and throws if the flow
     * completes before any non-empty list arrives.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Channel> =
        model.repo.observeLiveChannels(nid).first { it.isNotEmpty() }
}

/*
 * Wraps a downstream collector. Each upstream value is cast to a logo-candidate list and turned into logo
 * URLs by LogoWarmPlan.urls, using the fixed id and the visibility's excluded set and pin flag.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.LogoCandidate
import tv.q.player.net.LogoWarmPlan

internal class LogoUrlsCollector<T>(
    private val collector: FlowCollector<List<String>>,
    private val id: String,
    private val state: QRepository.Visibility,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(
            LogoWarmPlan.urls(
                value as List<LogoCandidate>,
                id,
                state.excluded,
                state.pinOn,
            ),
        )
    }
}

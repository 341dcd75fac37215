/*
 * Chains onto a PlayerClockMode flow and turns each mode into one Boolean through
 * ClockEnabledFlowCollector.
 */
package tv.q.player.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that derives the bool from the upstream mode:
 * `!= OFF`.
 */
class ClockEnabledFlow(
    private val source: Flow<PlayerClockMode>,
) : Flow<Boolean> {
    /**
     * Collecting this flow also collects the upstream mode flow.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ClockEnabledFlowCollector(collector))
    }
}

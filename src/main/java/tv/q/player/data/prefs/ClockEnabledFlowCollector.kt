/*
 * Emits one Boolean per incoming mode, true for every PlayerClockMode except OFF.
 */
package tv.q.player.data.prefs

import kotlinx.coroutines.flow.FlowCollector

class ClockEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<PlayerClockMode> {
    override suspend fun emit(value: PlayerClockMode) {
        // Two different non-OFF modes in a row both emit true, so downstream may see repeats.
        collector.emit(value != PlayerClockMode.OFF)
    }
}

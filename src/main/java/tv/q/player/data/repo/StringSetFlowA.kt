/*
 * Turns a stream of string lists into sets, and each collect routes the values through a new
 * StringSetCollectorA.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow

class StringSetFlowA(
    private val source: Flow<List<String>>
) : Flow<Set<String>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<String>>) {
        source.collect(StringSetCollectorA(collector))
    }
}

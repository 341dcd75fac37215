/*
 * A cold flow: every collect starts a fresh upstream collection and maps its lists through
 * LogoUrlsCollector with the same id and visibility.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LogoUrlsFlow(
    private val upstream: Flow<List<String>>,
    private val id: String,
    private val state: QRepository.Visibility,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(LogoUrlsCollector(collector, id, state))
    }
}

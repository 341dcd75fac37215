/*
 * A cold flow: every collect starts a fresh upstream collection and maps its lists through
 * LogoUrlsCollector with the same id and visibility. emitLogoUrls feeds a collector the visible
 * playlist's logo URLs from the catalog.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import tv.q.player.data.model.LogoCandidate

internal class LogoUrlsFlow(
    private val upstream: Flow<List<LogoCandidate>>,
    private val id: String,
    private val state: QRepository.Visibility,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(LogoUrlsCollector(collector, id, state))
    }
}

internal fun Flow<List<LogoCandidate>>.mapLogoCandidates(playlistId: String, scope: QRepository.Visibility): Flow<List<String>> =
    LogoUrlsFlow(this, playlistId, scope)

/** channelLogoUrls: logo candidates of the visible playlist, or an empty list without one. */
internal suspend fun QRepository.emitLogoUrls(
    collector: FlowCollector<List<String>>,
    scope: QRepository.Visibility,
) {
    // emitAll keeps forwarding until the inner flow completes, so with a playlistId this follows
    // catalog updates.
    collector.emitAll(
        scope.playlistId?.let { playlistId ->
            val candidates = catalog.observeLogoCandidates(playlistId)
            // Both playlistId and the whole visibility scope are passed along for the mapping.
            candidates.mapLogoCandidates(playlistId, scope)
        } ?: flowOf(emptyList()),
    )
}

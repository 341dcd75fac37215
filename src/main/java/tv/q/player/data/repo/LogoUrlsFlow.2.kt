/*
 * Feeds a collector the visible playlist's logo URLs from the catalog.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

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

/*
 * Feeds the collector continue-watching data for a playlist by combining four repository streams;
 * the continueArtworkCombine(playlist) argument builds each emitted value from their latest
 * values.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import tv.q.player.data.model.Playlist

internal class ContinueWatchingFlow(
    private val repository: QRepository
) {
    suspend operator fun invoke(
        collector: kotlinx.coroutines.flow.FlowCollector<Any?>,
        playlist: Playlist?
    ) {
        collector.emitAll(
            combine(
                repository.library.observeContinue(playlist?.id),
                repository.hiddenCategoryIds,
                repository.settings.parentalEnabled,
                repository.continueCatalogChanges,
                continueArtworkCombine(playlist)
            )
        )
    }
}

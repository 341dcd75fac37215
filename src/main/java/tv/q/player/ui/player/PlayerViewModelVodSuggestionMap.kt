/*
 * Exposes a playlist stream as a stream of playlist ids, collecting the source afresh for each
 * collector via PlayerViewModelVodSuggestionMapCollector.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

class PlayerViewModelVodSuggestionMap(
    private val source: Flow<Playlist?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(
            PlayerViewModelVodSuggestionMapCollector(collector),
        )
    }
}

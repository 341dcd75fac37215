/*
 * Forwards each playlist's id downstream, sending null when no playlist is present.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Playlist

class PlayerViewModelVodSuggestionMapCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Playlist?> {
    override suspend fun emit(value: Playlist?) {
        collector.emit(
            value?.id,
        )
    }
}

/*
 * Implements Flow directly rather than through an operator. Each collect collects upstream once
 * and forwards every value in order, so vodSuggestionFlow can chain distinctUntilChanged onto it.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Playlist

// Maps each emitted playlist to its id, or null when there is none.
internal class PlaylistIdFlow(private val upstream: kotlinx.coroutines.flow.Flow<Playlist?>) :
    kotlinx.coroutines.flow.Flow<String?> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
        upstream.collect(object : kotlinx.coroutines.flow.FlowCollector<Playlist?> {
            override suspend fun emit(value: Playlist?) { collector.emit(value?.id) }
        })
    }
}

/*
 * Emits a MultiPickerVod carrying only the kind and category, so collectors learn which grid is
 * loading before the filtered items arrive.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.MediaKind

/** Loading placeholder emitted for the VOD multi-stream picker flow. */
object VodItemsEmitter {
    suspend operator fun invoke(
        e: kotlinx.coroutines.flow.FlowCollector<MultiPickerVod>,
        kind: MediaKind,
        category: String,
    ) {
        e.emit(MultiPickerVod(kind, category))
    }
}

/*
 * Emits a MultiPickerChannels holding only the category, so collectors see which category is
 * loading before any channels arrive.
 */
package tv.q.player.ui.player

/** Loading placeholder emitted for the LIVE multi-stream picker flow. */
object MultiPickerChannelsEmitter {
    suspend operator fun invoke(
        e: kotlinx.coroutines.flow.FlowCollector<MultiPickerChannels>,
        category: String,
    ) {
        e.emit(MultiPickerChannels(category))
    }
}

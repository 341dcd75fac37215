/*
 * Forwards every upstream string, including null, to codec.decode and emits the decoded
 * LibraryState, keeping one output per input in order.
 */
package tv.q.player.data.prefs

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.library.LibraryCodec
import tv.q.player.data.library.LibraryState

internal class LibraryStateCollector(
    private val collector: FlowCollector<LibraryState>,
    private val codec: LibraryCodec,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(codec.decode(value ?: ""))
    }
}

/*
 * Adapts a flow of nullable strings into a Flow<LibraryState>; each collect call builds its own
 * LibraryStateCollector around the shared codec and collects the upstream through it.
 */
package tv.q.player.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.library.LibraryCodec
import tv.q.player.data.library.LibraryState

internal class LibraryStateFlow(
    private val flow: Flow<String?>,
    private val codec: LibraryCodec,
) : Flow<LibraryState> {
    override suspend fun collect(collector: FlowCollector<LibraryState>) {
        flow.collect(LibraryStateCollector(collector, codec))
    }
}

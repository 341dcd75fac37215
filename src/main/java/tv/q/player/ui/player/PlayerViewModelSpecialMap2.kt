/*
 * Presents an untyped source flow as a Flow of Channel; each collect starts a fresh source
 * collection routed through PlayerViewModelSpecialMap2Collector.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Channel

class PlayerViewModelSpecialMap2(
    private val source: Flow<Any?>,
) : Flow<Channel> {
    override suspend fun collect(collector: FlowCollector<Channel>) {
        source.collect(
            PlayerViewModelSpecialMap2Collector(collector),
        )
    }
}

/*
 * Adapts PlayerUi states for a Channel collector. Every state emits exactly once, so downstream
 * sees null whenever the channel is missing or not live.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

// Passes on the current channel only while it is playing live.
internal class ActiveChannelCollector(private val downstream: kotlinx.coroutines.flow.FlowCollector<Channel?>) :
    kotlinx.coroutines.flow.FlowCollector<PlayerUi> {
    override suspend fun emit(value: PlayerUi) {
        val channel = value.channel
        downstream.emit(if (channel == null || !value.live) null else channel)
    }
}

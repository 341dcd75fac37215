package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Channel

/** Enforces an optional live-channel limit on each upstream emission. */
internal class LimitedChannelsCollector(
    private val downstream: FlowCollector<List<Channel>>,
    private val limit: Int?,
) : FlowCollector<List<Channel>> {

    /** Emits the list unchanged, or a prefix of at most [limit] items when [limit] is present. */
    override suspend fun emit(value: List<Channel>) =
        downstream.emit(if (limit != null) value.take(limit.coerceAtLeast(0)) else value)
}

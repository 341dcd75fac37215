/*
 * Feeds the collector the guide programmes for a playlist between startMs and endMs, converting
 * each stored row with toModel.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.Programme

class GuideWindowTransform(
    private val repo: QRepository,
    private val startMs: Long,
    private val endMs: Long,
) {
    suspend fun invoke(collector: FlowCollector<List<Programme>>, p: Playlist?) {
        // A null playlist produces a single empty list and no guide query.
        val out: Flow<List<Programme>> =
            if (p == null) flowOf(emptyList())
            else repo.epg.observeWindow(p.id, startMs, endMs)
                .map { rows -> rows.map { it.toModel() } }
        // emitAll suspends until out completes.
        collector.emitAll(out)
    }
}

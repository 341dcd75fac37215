/*
 * Sits between an entity flow and a VodItem collector, converting each entity list with toModel
 * and passing it through repo.holdVod under a home key before emitting.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.VodEntity
import tv.q.player.data.model.Playlist
import tv.q.player.data.model.VodItem

internal class HomeVodMapCollector(
    private val downstream: FlowCollector<List<VodItem>>,
    private val repo: QRepository,
    private val pl: Playlist,
    private val kind: String,
) : FlowCollector<List<VodEntity>> {

    /** Maps entities to [VodItem]s under the shared visible-home cache key. */
    override suspend fun emit(value: List<VodEntity>) {
        // For playlist id 7 and kind movie the key is 7|home|movie, so each playlist and kind gets
        // its own key.
        downstream.emit(repo.holdVod("${pl.id}|home|$kind", pl.id, value.map { it.toModel() }))
    }
}

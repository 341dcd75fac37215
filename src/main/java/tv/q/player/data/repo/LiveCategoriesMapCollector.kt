/*
 * Maps each list of category rows to models and emits whatever CatalogHold chooses, keeping the
 * last emitted list and its playlist id on the repository between emissions.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.epg.CatalogHold
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Playlist

internal class LiveCategoriesMapCollector(
    private val collector: FlowCollector<List<Category>>,
    private val repository: QRepository,
    private val playlist: Playlist,
) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        val fresh = value.map { it.toModel() }
        // CatalogHold weighs the last shown list against the fresh one, told whether the playlist is unchanged.
        val shown = CatalogHold.accept(
            repository.lastLiveCats,
            fresh,
            repository.lastLiveCatsPlaylist == playlist.id,
        )
        // Both are saved before emitting, so the next emission compares against this list and sees
        // this playlist id.
        repository.lastLiveCats = shown
        repository.lastLiveCatsPlaylist = playlist.id
        collector.emit(shown)
    }
}

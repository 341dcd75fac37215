/*
 * Turns a stream of stored category rows into live categories for one playlist by handing each
 * upstream emission to LiveCategoriesMapCollector, which maps it and passes its result downstream.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category
import tv.q.player.data.model.Playlist

internal class LiveCategoriesFlow(
    private val upstream: Flow<List<CategoryEntity>>,
    private val repository: QRepository,
    private val playlist: Playlist,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) =
        upstream.collect(LiveCategoriesMapCollector(collector, repository, playlist))
}

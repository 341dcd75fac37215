/*
 * Wraps a flow of stored category rows so that each emission reaches the collector as mapped
 * models, with no hold or per-playlist state.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category

internal class MovieCategoriesFlow(
    private val upstream: Flow<List<CategoryEntity>>,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) =
        upstream.collect(MovieCategoriesMapCollector(collector))
}

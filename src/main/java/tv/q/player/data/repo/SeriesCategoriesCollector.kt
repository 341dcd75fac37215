/*
 * Sits between a flow of stored categories and its consumer, and maps each list that is emitted.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category

/** Maps stored series [CategoryEntity]s to the domain [Category] model. */
class SeriesCategoriesCollector(
    private val downstream: FlowCollector<List<Category>>,
) : FlowCollector<List<CategoryEntity>> {
    /**
     * Each incoming list gives exactly one mapped list downstream with the same order and size, so
     * an empty list maps to an empty list.
     */
    override suspend fun emit(value: List<CategoryEntity>) {
        downstream.emit(value.map { it.toModel() })
    }
}

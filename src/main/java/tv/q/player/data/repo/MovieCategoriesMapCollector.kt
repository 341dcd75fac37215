/*
 * Maps every upstream list of category rows to models and forwards it in the same order; an empty
 * list stays empty.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category

internal class MovieCategoriesMapCollector(
    private val collector: FlowCollector<List<Category>>,
) : FlowCollector<List<CategoryEntity>> {
    override suspend fun emit(value: List<CategoryEntity>) {
        val mapped = value.map { it.toModel() }
        collector.emit(mapped)
    }
}

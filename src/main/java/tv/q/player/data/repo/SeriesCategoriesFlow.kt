/*
 * Collecting this flow collects source and sends each list on through a SeriesCategoriesCollector.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.local.CategoryEntity
import tv.q.player.data.model.Category

/** Maps stored series [CategoryEntity]s to the domain [Category] model. */
class SeriesCategoriesFlow(
    private val source: Flow<List<CategoryEntity>>,
) : Flow<List<Category>> {
    /**
     * Nothing runs until collect is called, and each call starts a new collection of source with a
     * fresh collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        source.collect(SeriesCategoriesCollector(collector))
    }
}

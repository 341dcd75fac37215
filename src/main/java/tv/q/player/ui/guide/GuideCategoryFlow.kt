/*
 * Wraps an upstream category flow so that every collection runs the upstream through a
 * GuideCategoryCollector, which forwards a possibly rewritten list to the downstream collector.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import tv.q.player.data.model.Category

/**
 * The guide category flow: in personal mode the categories feed
 * `personalGroups` unchanged and mark them ready; otherwise they pass
 * through the hold's `holdCategories`.
 */
internal class GuideCategoryFlow(
    private val upstream: Flow<List<Category>>,
    private val model: GuideViewModel,
) : Flow<List<Category>> {
    override suspend fun collect(collector: FlowCollector<List<Category>>) {
        // A fresh collector is built per collect call, while the view model state it writes is
        // shared by all of them.
        upstream.collect(GuideCategoryCollector(collector, model))
    }
}

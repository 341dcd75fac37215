/*
 * For each category list it either publishes the list into the view model's personal state or
 * rewrites it through the hold, then emits the result downstream.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.FlowCollector

import tv.q.player.data.model.Category

internal class GuideCategoryCollector(
    private val collector: FlowCollector<List<Category>>,
    private val model: GuideViewModel,
) : FlowCollector<List<Category>> {
    override suspend fun emit(value: List<Category>) {
        // The personal flag is read on every emission, so a mode change applies from the next
        // list.
        val emitted = if (model.personal) {
            // Groups are written before the ready flag, so a reader that sees ready true finds
            // this list already stored.
            model.personalGroups.value = value
            model.personalGroupsReady.value = true
            value
        } else {
            model.hold.holdCategories(value)
        }
        collector.emit(emitted)
    }
}

/*
 * Shared helper letting any category flow builder emit one empty list snapshot.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Category

/** Emits a single empty category snapshot. */
internal suspend fun FlowCollector<List<Category>>.emitEmptyCategories() {
    emit(emptyList())
}

/*
 * Moves Browse flow collection and sorting onto Dispatchers.Default.
 */
package tv.q.player.ui.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import tv.q.player.data.model.VodItem

internal fun <T> Flow<T>.browseOnWorker(): Flow<T> = flowOn(Dispatchers.Default)

/** Arranges on the default dispatcher with cancellation checks on both sides. */
internal suspend fun VodBrowseOrder.arrangeOnWorker(
    items: List<VodItem>,
    mode: VodSort.Mode,
    category: String,
    revision: Int
): List<VodItem> = withContext(Dispatchers.Default) {
    // The checks before and after arrange drop the result of a coroutine cancelled during sorting.
    // Because arrange is synchronized, concurrent callers on one VodBrowseOrder run one at a time.
    coroutineContext.ensureActive()
    arrange(items, mode, category, revision).also { coroutineContext.ensureActive() }
}

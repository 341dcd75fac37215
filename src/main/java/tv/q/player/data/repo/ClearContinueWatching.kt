/*
 * Clears all watch progress in one database transaction after backfilling VOD history, then
 * advances progress epochs under a lock once the transaction is done.
 */
package tv.q.player.data.repo

import androidx.room.withTransaction
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

internal suspend fun QRepository.clearContinueWatchingBlock(requestContext: CoroutineContext) {
    val touched = db.withTransaction {
        requestContext.ensureActive()
        // The ids are read inside the transaction, so they are exactly the rows the clear removes.
        val target = library.observeAllProgress().first().mapTo(mutableListOf()) { it.id }
        backfillVodHistory()
        library.clearAllProgress()
        // Throwing here rolls back the clear if the request was cancelled meanwhile.
        requestContext.ensureActive()
        target
    }
    // Bump the epoch of every cleared item and every item already tracked.
    synchronized(progressEpochs) {
        for (id in (touched + progressEpochs.keys).distinct()) progressEpochs[id] = progressEpoch(id) + 1L
    }
}

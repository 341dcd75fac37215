/*
 * Room observer that sends a Unit into the producer whenever episodes or any given table changes,
 * so the flow re-emits.
 */
package tv.q.player.data.repo

import androidx.room.InvalidationTracker
import kotlinx.coroutines.channels.ProducerScope

internal class ContinueCatalogObserver(
    private val producerScope: ProducerScope<Unit>,
    tableNames: Array<String>,
) : InvalidationTracker.Observer("episodes", *tableNames) {
    override fun onInvalidated(tables: Set<String>) {
        // Signal the flow that one of the observed tables changed.
        producerScope.trySend(Unit)
    }
}

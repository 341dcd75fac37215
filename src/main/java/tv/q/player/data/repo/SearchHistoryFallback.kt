/*
 * Takes a collector and a thrown error, in the shape of a flow catch handler.
 */
package tv.q.player.data.repo

import kotlinx.coroutines.flow.FlowCollector

/** On failure, the search history falls back to an empty list. */
private class SearchHistoryFallback {
    /**
     * The error is ignored, and exactly one empty list is emitted.
     */
    suspend operator fun invoke(collector: FlowCollector<List<String>>, e: Throwable) {
        collector.emit(emptyList())
    }
}

/*
 * Captures one reorder request, storing visibleIds through frozenIds.
 */
package tv.q.player.data.library

import java.util.concurrent.atomic.AtomicBoolean

class ReorderSnapshot internal constructor(
    val playlistId: String,
    val profileId: String,
    val lane: ReorderLane,
    visibleIds: List<String>,
    internal val owner: Any,
    internal val captured: Any,
) {
    val visibleIds: List<String> = frozenIds(visibleIds)
    /**
     * Starts false; AtomicBoolean allows an atomic compare-and-set across threads.
     */
    internal val claimed = AtomicBoolean(false)
}

/*
 * Pairs a seek target position with its source id and start time.
 */
package tv.q.player.ui.player

data class SeekLanding(
    val targetMs: Long,
    val sourceId: String,
    val startedMs: Long,
)

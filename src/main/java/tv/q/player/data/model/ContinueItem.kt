/*
 * One "continue watching" entry: a movie, series or episode with its saved position.
 */
package tv.q.player.data.model

data class ContinueItem(
    val itemId: String,
    val kind: MediaKind,
    val title: String,
    val artwork: String? = null,
    val streamUrl: String,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val seriesId: String? = null,
) {
    /** Share watched, 0 when the duration is unknown. */
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}

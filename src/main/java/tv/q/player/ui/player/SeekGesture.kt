/*
 * Immutable value for one key-driven seek: key, step size, target and timing fields.
 */
package tv.q.player.ui.player

data class SeekGesture(
    val keyCode: Int,
    val baseDelta: Long,
    val targetMs: Long,
    val durationMs: Long,
    val startedMs: Long,
    val nextAtMs: Long,
    val held: Boolean = false,
    val sourceId: String = "",
    val navigationTap: Boolean = false,
)

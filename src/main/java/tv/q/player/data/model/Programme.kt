/*
 * Holds one programme's time window and works out how far through it a given moment is.
 */
package tv.q.player.data.model

/** One EPG programme. */
data class Programme(
    val id: String,
    /** XMLTV channel id. */
    val channelTvgId: String,
    /** Id of the channel when known. */
    val channelId: String? = null,
    val playlistId: String,
    val title: String,
    val description: String? = null,
    val startMs: Long,
    val endMs: Long,
    val channelName: String? = null,
) {
    /**
     * Kept at 1 or more so progress never divides by zero when endMs is at or before startMs.
     */
    val durationMs: Long get() = (endMs - startMs).coerceAtLeast(1L)
    /**
     * With start 0, end 100 and now 25 this gives 0.25; times before start give 0 and times after
     * end give 1.
     */
    fun progress(now: Long = System.currentTimeMillis()): Float =
        ((now - startMs).toFloat() / durationMs.toFloat()).coerceIn(0f, 1f)
}

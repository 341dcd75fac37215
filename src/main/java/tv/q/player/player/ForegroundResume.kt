/*
 * Keeps one snapshot of playback state, taken by suspend and handed back once by resume; further
 * suspend calls are ignored until resume runs. Live items store no position. The clear method
 * drops the snapshot and increments generation, a counter that callers can compare.
 */
package tv.q.player.player

class ForegroundResume<T> {
    data class Snapshot<T>(
        val item: T,
        val positionMs: Long?,
        val playing: Boolean,
        val volume: Float,
    )

    var suspended: Boolean = false
        private set

    private var pending: Snapshot<T>? = null

    fun suspend(item: T?, live: Boolean, position: Long, playing: Boolean, volume: Float) {
        if (suspended) return
        suspended = true
        pending = item?.let {
            Snapshot(
                item = it,
                positionMs = if (live) null else position.coerceAtLeast(0L),
                playing = playing,
                volume = volume,
            )
        }
    }

    fun resume(): Snapshot<T>? {
        // Returns null when not suspended, or when suspend received a null item.
        if (!suspended) return null
        suspended = false
        return pending.also { pending = null }
    }

    fun clear() {
        generation++
        pending = null
    }

    fun setPlaying(playing: Boolean) {
        pending = pending?.copy(playing = playing)
    }

    var generation: Long = 0L
        private set
}

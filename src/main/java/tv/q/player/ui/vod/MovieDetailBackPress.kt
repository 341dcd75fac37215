/*
 * Turns back-key events into one collapse decision. release returns true only after a fresh
 * key-down followed by an uncancelled release, and always disarms afterwards.
 */
package tv.q.player.ui.vod

internal class MovieDetailBackPress {
    private var armed = false

    // Only the first key-down arms the press; repeats from a held key are ignored.
    fun down(repeatCount: Int) {
        if (repeatCount == 0) armed = true
    }

    fun release(cancelled: Boolean): Boolean {
        val shouldCollapse = armed && !cancelled
        armed = false
        return shouldCollapse
    }
}

/*
 * Gates the callbacks for one trailer player. event drops anything from another token and anything
 * after close or suspend, and it turns ready, error and state reports into the presentation and
 * error text. fail can also be called directly, and it stays allowed while suspended. close is
 * one-shot, so whichever closes first, a direct call or the end of playback inside event, gets
 * true and every later call gets false.
 */
package tv.q.player.ui.vod

/**
 * Tracks the state of one trailer player identified by [token]. Events from
 * another token, or after the policy is closed or suspended, are ignored.
 */
class TrailerPolicy(private val token: String) {
    enum class Presentation { LOADING, READY, ERROR, STOPPED }

    var presentation = Presentation.LOADING
        private set
    var error: String? = null
        private set

    private var active = true
    private var closed = false
    private var played = false

    /** True only for the first call; later calls return false. */
    fun close(): Boolean {
        if (closed) return false
        closed = true
        return true
    }

    /**
     * Nothing here sets active back to true, so after this every event returns false.
     */
    fun suspend() {
        active = false
        presentation = Presentation.STOPPED
    }

    fun fail(message: String) {
        if (closed) return
        error = message
        presentation = Presentation.ERROR
    }

    /** Applies only events for the current token while open and active; true when playback ended and closed. */
    fun event(generation: String, type: String, value: Int): Boolean {
        if (generation != token || closed || !active) return false
        // A ready report never replaces an error, so once fail has run the presentation stays
        // ERROR; unknown types fall through to false.
        when (type) {
            "ready" -> if (error == null) presentation = Presentation.READY
            "error" -> fail(when (value) {
                100 -> "This trailer is unavailable or private."
                101, 150 -> "The owner does not allow this trailer to play inside Q."
                153 -> "YouTube could not verify this player."
                else -> "YouTube could not play this trailer."
            })
            "state" -> {
                // A 0 state closes only after some 1 state and with no error: 1 then 0 returns
                // true once, while a 0 alone returns false.
                if (value == 1) played = true
                if (value == 0 && played && error == null) return close()
            }
        }
        return false
    }
}

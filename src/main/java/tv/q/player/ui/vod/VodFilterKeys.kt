/*
 * Decides whether an Ok or Back event is swallowed, judging by the state recorded when the key
 * went down. The event is swallowed if blocking was on at key down or is on now, if the scope
 * changed, or if a modal that was open has since closed.
 */
package tv.q.player.ui.vod

class VodFilterKeys {
    private data class Lease(val blocked: Boolean, val modal: Boolean, val scope: String)
    private val held = linkedMapOf<String, Lease>()

    /** Whether an Ok/Back key event should be swallowed, based on the state captured at key down. */
    fun consume(key: String, down: Boolean, repeat: Boolean, blocked: Boolean, modal: Boolean, scope: String): Boolean {
        if (key !in setOf("Ok", "Back")) return false
        /**
         * Only a fresh down records the state; repeats keep using it.
         */
        if (down && !repeat) held[key] = Lease(blocked, modal, scope)
        val lease = held[key]
        val swallow = blocked || (lease?.blocked == true) ||
            (lease != null && (lease.scope != scope || (lease.modal && !modal)))
        /**
         * Key up clears the state, so the next press starts fresh.
         */
        if (!down) held.remove(key)
        return swallow
    }
}

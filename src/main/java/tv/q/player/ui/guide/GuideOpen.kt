/*
 * Keeps a one-shot request for how the guide should open in a StateFlow, and a back-navigation
 * flag, plus fixed policy answers. Each request is set by a mark call and then read-and-reset by
 * the matching consume call. Callers must therefore mark before the guide consumes. A second
 * consume call sees the reset value.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * One-shot routing state for opening the guide, plus fixed flags describing
 * how the guide behaves.
 */
object GuideOpen {
    const val NONE = 0
    const val RESUME = 1
    const val HUB = 2

    val pending = MutableStateFlow(NONE)

    fun markResume() { pending.value = RESUME }

    fun markHub() { pending.value = HUB }

    /** Returns the pending open intent once, then resets to [NONE]. */
    fun consume(): Int {
        // The value is read before the reset, so only the first reader gets the request. For
        // example, after markHub the first consume returns 2 and the next returns 0.
        val v = pending.value
        pending.value = NONE
        return v
    }

    /** Whether BACK should leave the guide; read and cleared by [consumeLeaveOnBack]. */
    var leaveOnBack = false

    fun markLeaveOnBack(fromPlayer: Boolean) { leaveOnBack = fromPlayer }

    /**
     * `also` returns the old flag and then clears it, so a true value is reported once.
     */
    fun consumeLeaveOnBack(): Boolean = leaveOnBack.also { leaveOnBack = false }

    fun liveUsesSameGuide(): Boolean = true

    fun popToExistingGuide(fromPlayer: Boolean): Boolean = false

    fun restoreWhenOpeningFromPlayer(): Boolean = false

    fun usesOverlay(): Boolean = false

    fun saveWhenLeaving(): Boolean = true

    fun backPopsHome(): Boolean = true
}

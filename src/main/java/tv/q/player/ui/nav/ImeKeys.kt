/*
 * Routes each D-pad key while the on-screen keyboard may be open, and filters Ok and Back events
 * around its dismissal. route and standDown share one rule with Back checked first. DismissalGuard
 * keeps state: dismiss arms it with a time, then consume is called for every key down and up and
 * reports which events to swallow.
 */
package tv.q.player.ui.nav

/**
 * Owns one committed decision per completed D-pad key: keep navigating, send
 * this key to the text editor, or let it dismiss the OSK.
 */
internal object ImeKeys {
    enum class Route { Navigation, Editor, Hide }

    fun route(imeOpen: Boolean, overlayOpen: Boolean, dpad: Dpad?): Route =
        when {
            // Back is checked before the overlay, so it hides the keyboard even when an overlay is
            // open; other keys then go to navigation.
            imeOpen && dpad == Dpad.Back -> Route.Hide
            imeOpen && !overlayOpen -> Route.Editor
            else -> Route.Navigation
        }

    /** True when the open editor, with no overlay above it, keeps any key but Back. */
    fun standDown(imeOpen: Boolean, overlayOpen: Boolean, dpad: Dpad): Boolean =
        imeOpen && !overlayOpen && dpad != Dpad.Back

    /** The physical Enter that hides the OSK must not activate what is behind it. */
    class DismissalGuard {
        private var dismissedAt = ACTIVE
        private val held = linkedMapOf<Dpad, Long>()

        fun dismiss(now: Long) { dismissedAt = now }

        fun consume(dpad: Dpad, downTime: Long, eventTime: Long, keyUp: Boolean): Boolean {
            if (dpad != Dpad.Ok && dpad != Dpad.Back) return false
            val since = dismissedAt
            if (since == ACTIVE) return false
            // A key pressed before the dismissal, or arriving within the grace period,
            // is swallowed; a non-positive down time is judged by the event time alone.
            val stale = downTime > 0 && downTime <= since || eventTime <= since + ENTER_GRACE_MS
            // A press swallowed on key down is remembered by its down time, so its key up is
            // swallowed after the grace period too; e.g. dismissal at 1000 and down at 1200 are
            // swallowed, then the key up at 1600 is not stale but known.
            val known = held[dpad] == downTime
            if (!stale && !known) return false
            if (keyUp) held -= dpad else held[dpad] = downTime
            return true
        }
    }

    private const val ACTIVE = Long.MIN_VALUE
    private const val ENTER_GRACE_MS = 400L
}

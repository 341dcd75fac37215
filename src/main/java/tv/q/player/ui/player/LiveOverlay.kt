package tv.q.player.ui.player

/**
 * Pure policy for the live-player HUD auto-hide. No side effects, no time
 * source — [nowMs] is injected.
 *
 * A shown overlay disappears after a quiet period; focus in the side rail or
 * an open menu keeps it visible.
 */
object LiveOverlay {
    /** Quiet window before an untouched, non-focused overlay dismisses. */
    const val HIDE_AFTER_MS: Long = 6_000L

    /**
     * True when the overlay should hide right now: the rail is not focused,
     * the side menu is closed, and at least [hideAfterMs] has elapsed since
     * the last input at [lastKeyAtMs].
     */
    fun shouldHide(
        nowMs: Long,
        lastKeyAtMs: Long,
        railFocused: Boolean,
        menuOpen: Boolean,
        hideAfterMs: Long = HIDE_AFTER_MS,
    ): Boolean =
        !railFocused && !menuOpen && nowMs - lastKeyAtMs >= hideAfterMs
}

/*
 * Three outcomes for a held Back key, one of which does nothing.
 */
package tv.q.player.ui.menu

/** What a held Back should do. */
enum class HeldBack {
    Ignore,

    Leave,

    ResumeWatching,
}

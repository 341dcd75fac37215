/*
 * Plain constants for zapping, opening overlays, moving around the rail, and ignoring a key.
 */
package tv.q.player.ui.player

/**
 * Intents a remote key press maps to in the live player.
 */
enum class LiveRemote {
    ZapPrev,

    ZapNext,

    OpenHud,

    OpenSide,

    FocusRail,

    RailLeft,

    RailRight,

    LeaveRail,

    ActivateRail,

    Ignore,
}

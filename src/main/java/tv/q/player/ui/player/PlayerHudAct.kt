/*
 * Actions that PlayerHud.pad returns: the Show and Hide values change stage, the Left, Right and
 * Ok groups act within one row, and Ignore does nothing.
 */
package tv.q.player.ui.player

/** What a HUD key press should do, decoupled from the view that received it. */
enum class PlayerHudAct {
    ZapPrev, ZapNext, ShowTransport, ShowRail, ShowTools, Hide,
    // transport
    TransportLeft, TransportRight, TransportOk,
    // rail
    RailLeft, RailRight, RailOk,
    // tools
    ToolsLeft, ToolsRight, ToolsOk,
    // hidden-state actions
    OpenSide, SeekBack, SeekFwd,
    Ignore,
}

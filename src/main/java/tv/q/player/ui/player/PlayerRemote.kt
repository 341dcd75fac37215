/*
 * Translates a single D-pad press on live playback into a LiveRemote action, using only whether
 * the rail has focus. It keeps no state, so the caller tracks rail focus and applies the result.
 */
package tv.q.player.ui.player

import tv.q.player.ui.nav.Dpad

/** Maps one D-pad press on live playback to its action, depending on whether the rail has focus. */
object PlayerRemote {

    /** With the rail focused, Left/Right move in the rail, Up leaves it, Ok activates and Down zaps.
     *  Otherwise Left opens the side menu, Up/Down zap and Ok opens the HUD. */
    fun livePad(dpad: Dpad, railFocused: Boolean): LiveRemote = if (railFocused) when (dpad) {
        Dpad.Left -> LiveRemote.RailLeft
        Dpad.Right -> LiveRemote.RailRight
        Dpad.Up -> LiveRemote.LeaveRail
        // Down zaps forward even with the rail focused, the same as the unfocused mapping.
        Dpad.Down -> LiveRemote.ZapNext
        Dpad.Ok -> LiveRemote.ActivateRail
        Dpad.Back -> LiveRemote.Ignore
    } else when (dpad) {
        Dpad.Left -> LiveRemote.OpenSide
        Dpad.Right,
        Dpad.Back -> LiveRemote.Ignore
        Dpad.Up -> LiveRemote.ZapPrev
        Dpad.Down -> LiveRemote.ZapNext
        Dpad.Ok -> LiveRemote.OpenHud
    }

    /** Down does not open a history rail. */
    fun downOpensHistoryRail(): Boolean = false
}

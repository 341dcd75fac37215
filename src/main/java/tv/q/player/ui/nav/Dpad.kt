/*
 * Lists the remote keys the guide handles: D-pad directions, Ok and Back.
 */
package tv.q.player.ui.nav

/**
 * The remote keys the guide reacts to.
 */
enum class Dpad {
    Up, Down, Left, Right,
    Ok,
    Back,
}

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

/**
 * The remote key a key code stands for: the four directions, OK (D-pad centre, Enter, numpad
 * Enter) and Back (Back, Escape); null for every other key.
 */
fun keyToDpad(keyCode: Int): Dpad? = when (keyCode) {
    android.view.KeyEvent.KEYCODE_DPAD_UP -> Dpad.Up
    android.view.KeyEvent.KEYCODE_DPAD_DOWN -> Dpad.Down
    android.view.KeyEvent.KEYCODE_DPAD_LEFT -> Dpad.Left
    android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> Dpad.Right
    android.view.KeyEvent.KEYCODE_DPAD_CENTER,
    android.view.KeyEvent.KEYCODE_ENTER,
    android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> Dpad.Ok
    android.view.KeyEvent.KEYCODE_BACK,
    android.view.KeyEvent.KEYCODE_ESCAPE -> Dpad.Back
    else -> null
}

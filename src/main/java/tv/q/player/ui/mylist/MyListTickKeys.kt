/*
 * Turns key events into one action per fresh press, firing on release, with the armed flag
 * carrying state between calls.
 */
package tv.q.player.ui.mylist

class MyListTickKeys {
    private var armed = false

    /** Fires on key release only when the press started without repeat. */
    fun event(down: Boolean, repeat: Int, enabled: Boolean): Boolean {
        if (!enabled) {
            armed = false
            return false
        }
        if (down) {
            // Repeat events never arm.
            if (repeat == 0) armed = true
            return false
        }
        val fire = armed
        armed = false
        return fire
    }
}

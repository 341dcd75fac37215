/*
 * Turns raw key events into move commands. Left and right act on every press, repeats included,
 * while ok and back yield "drop" and "cancel" only on release.
 */
package tv.q.player.ui.mylist

internal class MyListMoveKeys {
    private val pressed = mutableSetOf<String>()

    // "ok" and "back" only count on release, and only if their first press was seen here.
    fun event(key: String, down: Boolean, repeat: Int): String? = when (key) {
        "left", "right" -> if (down) key else null
        "ok", "back" -> {
            if (down) {
                if (repeat == 0) pressed += key
                null
            } else if (pressed.remove(key)) {
                if (key == "ok") "drop" else "cancel"
            } else {
                null
            }
        }
        else -> null
    }
}

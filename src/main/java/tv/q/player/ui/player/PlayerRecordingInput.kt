/*
 * Computes the next focused row from the current row, a key and the row count, with no stored
 * state.
 */
package tv.q.player.ui.player

import tv.q.player.ui.nav.Dpad

/** Focus movement in the recordings list, kept free of UI code so it can be tested. */
object PlayerRecordingInput {

    /** Up/Down move one row, clamped to `[0, count)`. Other keys leave focus unchanged. */
    fun move(current: Int, key: Dpad, count: Int): Int {
        // An empty list always focuses row 0.
        if (count <= 0) return 0
        // An out-of-range row is pulled back first, so row 9 with count 5 and Down yields 4.
        val clamped = current.coerceIn(0, count - 1)
        return when (key) {
            Dpad.Up -> (clamped - 1).coerceAtLeast(0)
            Dpad.Down -> (clamped + 1).coerceAtMost(count - 1)
            else -> clamped
        }
    }
}

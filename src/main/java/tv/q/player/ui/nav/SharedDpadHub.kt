/*
 * Steps the hub focus index along a wrapping row on Left/Right, returning null for any other key
 * or pane.
 */
package tv.q.player.ui.nav

/**
 * The D-pad model for the hub actions: they form a horizontal row
 * (Left/Right moves the focus) and wrap around.
 */
object SharedDpadHub {

    /** Move [current] (clamped into range) by [direction] (-1 = left, +1 = right) over [count] actions, wrapping. */
    fun index(current: Int, direction: Int, count: Int): Int {
        if (count <= 1) return 0
        // floorMod keeps the result non-negative: current 0, direction -1 and count 4 give 3.
        return Math.floorMod(current.coerceIn(0, count - 1) + direction, count)
    }

    fun move(state: NavState, key: Dpad, count: Int): NavState? {
        if (state.pane != NavPane.Hub) return null
        val dir = when (key) {
            Dpad.Left -> -1
            Dpad.Right -> 1
            else -> return null
        }
        return state.copy(hubIndex = index(state.hubIndex, dir, count))
    }
}

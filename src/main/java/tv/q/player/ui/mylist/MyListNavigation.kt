/*
 * Computes the next focus position for a D-pad key across the mini, hub and content panes of the
 * My List screen. Content rows begin with action slots, followed by items. There are three actions
 * on row 0 and two elsewhere, or none for rows in zeroActionRows, and counts gives each row's
 * total slot count. The state is first clamped to a valid row and item, and then the key is
 * applied per pane.
 */
package tv.q.player.ui.mylist

import tv.q.player.ui.nav.Dpad
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState

internal object MyListNavigation {
    // Number of action slots leading each content row.
    fun actionCount(row: Int): Int = if (row == 0) 3 else 2

    fun move(
        state: NavState,
        key: Dpad,
        counts: List<Int>,
        zeroActionRows: Set<Int> = emptySet(),
    ): NavState {
        // With no rows there is nothing to focus in content, so focus resets to the hub at row 0,
        // slot 0.
        if (counts.isEmpty()) return state.copy(pane = NavPane.Hub, rowIndex = 0, itemIndex = 0)
        var current = state.copy(rowIndex = state.rowIndex.coerceIn(counts.indices))
        val actions = if (current.rowIndex in zeroActionRows) 0 else actionCount(current.rowIndex)
        // maxItem keeps every action slot, or at least one slot, reachable even when counts
        // reports fewer. For example, row 1 with count 0 and two actions gives maxItem 1.
        val maxItem = counts[current.rowIndex].coerceAtLeast(actions.coerceAtLeast(1)) - 1
        current = current.copy(itemIndex = current.itemIndex.coerceIn(0, maxItem))
        var inActions = current.itemIndex < actions
        current = when (current.pane) {
            NavPane.Mini -> when (key) {
                Dpad.Down -> current.copy(pane = NavPane.Hub)
                else -> current
            }
            NavPane.Hub -> when (key) {
                Dpad.Up -> current.copy(pane = NavPane.Mini)
                Dpad.Down -> current.copy(pane = NavPane.Content, rowIndex = 0, itemIndex = 0)
                else -> current
            }
            NavPane.Content -> when (key) {
                Dpad.Up -> when {
                    // A row without actions moves up straight to the previous row. Focus lands on
                    // that row's first item after its actions when it has items, and on slot 0
                    // otherwise.
                    actions == 0 && current.rowIndex > 0 -> {
                        val nextRow = current.rowIndex - 1
                        val nextActions = if (nextRow in zeroActionRows) 0 else actionCount(nextRow)
                        current.copy(
                            rowIndex = nextRow,
                            itemIndex = if (counts[nextRow] > nextActions && nextRow !in zeroActionRows) {
                                actionCount(nextRow)
                            } else {
                                0
                            },
                        )
                    }
                    actions == 0 -> current.copy(pane = NavPane.Hub, itemIndex = 0)
                    // Up from an item first goes to the row's first action before leaving the row.
                    !inActions -> current.copy(itemIndex = 0)
                    current.rowIndex > 0 -> {
                        val nextRow = current.rowIndex - 1
                        val nextActions = if (nextRow in zeroActionRows) 0 else actionCount(nextRow)
                        current.copy(
                            rowIndex = nextRow,
                            itemIndex = if (counts[nextRow] > nextActions && nextRow !in zeroActionRows) {
                                actionCount(nextRow)
                            } else {
                                0
                            },
                        )
                    }
                    else -> current.copy(pane = NavPane.Hub, itemIndex = 0)
                }
                Dpad.Down -> when {
                    // Down from an action goes to the first item of the same row when there is
                    // one. For example, row 0 with count 5 and three actions moves to index 3.
                    inActions && maxItem >= actions -> current.copy(itemIndex = actions)
                    current.rowIndex < counts.lastIndex ->
                        current.copy(rowIndex = current.rowIndex + 1, itemIndex = 0)
                    else -> current
                }
                Dpad.Left -> current.copy(
                    itemIndex = (current.itemIndex - 1).coerceAtLeast(if (inActions) 0 else actions),
                )
                Dpad.Right -> current.copy(
                    itemIndex = (current.itemIndex + 1).coerceAtMost(if (inActions) actions - 1 else maxItem),
                )
                else -> current
            }
            else -> current.copy(pane = NavPane.Content, itemIndex = 0)
        }
        return current
    }
}

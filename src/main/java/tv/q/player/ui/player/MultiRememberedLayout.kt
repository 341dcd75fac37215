/*
 * Snapshot of a multi-view setup: per-slot panes, with null for an empty slot, plus the display
 * order and per-pane resize choices.
 */
package tv.q.player.ui.player

data class MultiRememberedLayout(
    val panes: List<MultiRememberedPane?>,
    val order: List<Int>,
    val resize: Map<Int, Int>,
)

/*
 * One remembered pane: its media, its resume position in ms and whether it plays.
 */
package tv.q.player.ui.player

data class MultiRememberedPane(
    val media: MultiPaneMedia?,
    val positionMs: Long = 0L,
    val playing: Boolean = true,
)

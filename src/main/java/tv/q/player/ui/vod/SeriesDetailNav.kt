/*
 * Works out the next focus state of a series detail screen from one D-pad key and the current list
 * sizes. It first clamps the indices to those sizes, then the key moves within the focused pane or
 * between panes. Actions runs left to right, and Seasons and Episodes run up and down. Down goes
 * from Actions to Seasons, Right from Seasons to Episodes, and Left steps back.
 */
package tv.q.player.ui.vod

import tv.q.player.ui.nav.Dpad

/** Machine à états d'un détail de série. */
internal object SeriesDetailNav {
    fun reduce(
        state: SeriesDetailState,
        key: Dpad,
        actionCount: Int,
        seasonCount: Int,
        episodeCount: Int,
    ): SeriesDetailState {
        // Clamping first keeps stale indices in range when the lists shrink, and a count of zero
        // clamps to 0; for example, episodeIndex 7 with 3 episodes becomes 2.
        var next = state.copy(
            actionIndex = state.actionIndex.coerceIn(0, (actionCount - 1).coerceAtLeast(0)),
            seasonIndex = state.seasonIndex.coerceIn(0, (seasonCount - 1).coerceAtLeast(0)),
            episodeIndex = state.episodeIndex.coerceIn(0, (episodeCount - 1).coerceAtLeast(0)),
        )
        when (next.pane) {
            SeriesDetailPane.Actions -> when (key) {
                Dpad.Left -> next = next.copy(actionIndex = (next.actionIndex - 1).coerceAtLeast(0))
                Dpad.Right -> next = next.copy(actionIndex = (next.actionIndex + 1).coerceAtMost((actionCount - 1).coerceAtLeast(0)))
                // The Seasons pane is entered only when there is at least one season, and Episodes
                // only when there is at least one episode.
                Dpad.Down -> if (seasonCount > 0) next = next.copy(pane = SeriesDetailPane.Seasons)
                else -> Unit
            }
            SeriesDetailPane.Seasons -> when (key) {
                Dpad.Left -> next = next.copy(pane = SeriesDetailPane.Actions)
                Dpad.Right -> if (episodeCount > 0) next = next.copy(pane = SeriesDetailPane.Episodes)
                // Moving to another season resets the episode to 0, while on the last season both
                // indices stay put; for example, with 3 seasons at index 2, Down changes nothing.
                Dpad.Down -> next = next.copy(
                    seasonIndex = (next.seasonIndex + 1).coerceAtMost((seasonCount - 1).coerceAtLeast(0)),
                    episodeIndex = if (next.seasonIndex >= (seasonCount - 1).coerceAtLeast(0)) {
                        next.episodeIndex
                    } else {
                        0
                    },
                )
                // Up on the first season leaves the pane instead of changing the index, and a
                // season change resets the episode to 0.
                Dpad.Up -> if (next.seasonIndex > 0) {
                    next = next.copy(seasonIndex = next.seasonIndex - 1, episodeIndex = 0)
                } else {
                    next = next.copy(pane = SeriesDetailPane.Actions)
                }
                else -> Unit
            }
            SeriesDetailPane.Episodes -> when (key) {
                Dpad.Left -> next = next.copy(pane = SeriesDetailPane.Seasons)
                Dpad.Down -> next = next.copy(
                    episodeIndex = (next.episodeIndex + 1).coerceAtMost((episodeCount - 1).coerceAtLeast(0)),
                )
                Dpad.Up -> next = next.copy(episodeIndex = (next.episodeIndex - 1).coerceAtLeast(0))
                else -> Unit
            }
        }
        return next
    }
}

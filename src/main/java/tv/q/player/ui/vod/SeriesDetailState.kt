package tv.q.player.ui.vod

import androidx.compose.runtime.Immutable

/** Table d'action d'un détail. Les films ont deux zones ; les séries en ont trois. */
@Immutable
internal data class SeriesDetailState(
    val pane: SeriesDetailPane = SeriesDetailPane.Actions,
    val actionIndex: Int = 0,
    val seasonIndex: Int = 0,
    val episodeIndex: Int = 0,
)

package tv.q.player.ui.vod

import androidx.compose.runtime.Immutable

/** Table d'action d'un détail. Les films ont deux zones ; les séries en ont trois. */
@Immutable
data class MovieDetailState(
    val pane: MovieDetailPane = MovieDetailPane.Actions,
    val actionIndex: Int = 0,
    val suggestionIndex: Int = 0,
)

/*
 * Turns remote presses and taps on the series detail screen into state changes or playback
 * requests. activate() routes by the focused pane: actions go to activateAction(), a season moves
 * focus to its episodes, and an episode is played. seriesActionTap() first moves focus to the
 * tapped action and then runs the same action logic. All of them share one
 * MutableState<SeriesDetailState>, and each playback request is built by playEpisode().
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.theme.QTokens

/**
 * The title shown is the series name and the episode name joined by a dot, and only fromStart sets
 * resumeMode to "start".
 */
private fun playEpisode(ep: Episode, fromStart: Boolean = false, onPlay: (PlayArgs) -> Unit, item: VodItem) {
    onPlay(PlayArgs("EPISODE", ep.id, ep.streamUrl, "${item.name} · ${ep.name}", ep.still, false, resumeMode = if (fromStart) "start" else "", seriesId = ep.seriesId))
}

private fun SeriesDetailState.activate(
    episodes: List<Episode>,
    actionLabels: List<String>,
    ripple: Episode?,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    state: MutableState<SeriesDetailState>,
    item: VodItem,
) {
    // In Seasons, pressing only moves to the Episodes pane at its first row; in Episodes, an
    // episodeIndex out of range does nothing.
    when (pane) {
        SeriesDetailPane.Actions -> activateAction(actionLabels, ripple, episodes, allEpisodes, onSaveMyList, onSearchTrailer, onBack, onPlay, item, state, actionIndex)
        SeriesDetailPane.Seasons -> state.value = copy(pane = SeriesDetailPane.Episodes, episodeIndex = 0)
        SeriesDetailPane.Episodes -> episodes.getOrNull(episodeIndex)?.let { playEpisode(it, onPlay = onPlay, item = item) }
    }
}

private fun activateAction(
    actionLabels: List<String>,
    ripple: Episode?,
    episodes: List<Episode>,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    item: VodItem,
    seriesDetailState: MutableState<SeriesDetailState>,
    i: Int,
) {
    // Actions are matched by their label text, so these strings must equal the labels shown, and
    // an unknown label or out-of-range index is ignored. Resume prefers ripple and Play ignores
    // it. Play and From start fall back to the earliest episode, ordered by season then
    // episodeNum, so season 1 episode 2 beats season 2 episode 1.
    when (actionLabels.getOrNull(i)) {
        "Resume" -> (ripple ?: episodes.getOrNull(seriesDetailState.value.episodeIndex))?.let { playEpisode(it, onPlay = onPlay, item = item) }
        "Play" -> episodes.getOrNull(seriesDetailState.value.episodeIndex)?.let { playEpisode(it, onPlay = onPlay, item = item) }
            ?: allEpisodes.minWithOrNull(compareBy<Episode>({ it.season }, { it.episodeNum }))?.let { playEpisode(it, onPlay = onPlay, item = item) }
        "From start" -> (ripple ?: episodes.getOrNull(seriesDetailState.value.episodeIndex))?.let { playEpisode(it, fromStart = true, onPlay = onPlay, item = item) }
            ?: allEpisodes.minWithOrNull(compareBy<Episode>({ it.season }, { it.episodeNum }))?.let { playEpisode(it, fromStart = true, onPlay, item) }
        "Trailer" -> onSearchTrailer()
        "Add to Mylist", "Added to Mylist" -> onSaveMyList()
        "Back" -> onBack()
    }
}

private fun seriesActionTap(
    index: Int,
    seriesDetailState: MutableState<SeriesDetailState>,
    actionLabels: List<String>,
    ripple: Episode?,
    episodes: List<Episode>,
    allEpisodes: List<Episode>,
    onSaveMyList: () -> Unit,
    onSearchTrailer: () -> Unit,
    onBack: () -> Unit,
    onPlay: (PlayArgs) -> Unit,
    item: VodItem,
) {
    // Focus moves to the tapped action even when its label matches no case.
    seriesDetailState.value = seriesDetailState.value.copy(pane = SeriesDetailPane.Actions, actionIndex = index)
    activateAction(actionLabels, ripple, episodes, allEpisodes, onSaveMyList, onSearchTrailer, onBack, onPlay, item, seriesDetailState, index)
}

private fun LazyListScope.seriesSeasonItems(
    seasons: List<Int>,
    seriesDetailState: MutableState<SeriesDetailState>,
    tokens: QTokens,
    episodesBySeason: Map<Int, List<Episode>>,
    watchedBySeason: Map<Int, Int>,
) {
    // Rows are keyed by the season number itself
    itemsIndexed(seasons, key = { _, season -> season }) { i, season ->
        val detail = seriesDetailState.value
        // A season missing from either map shows 0, and tapping only selects it without opening
        // its episodes.
        SeasonRow(
            tokens = tokens,
            season = season,
            episodeCount = episodesBySeason[season]?.size ?: 0,
            watchedCount = watchedBySeason[season] ?: 0,
            selected = detail.pane == SeriesDetailPane.Seasons && detail.seasonIndex == i,
            onTap = { seriesDetailState.value = seriesDetailState.value.copy(pane = SeriesDetailPane.Seasons, seasonIndex = i) },
        )
    }
}

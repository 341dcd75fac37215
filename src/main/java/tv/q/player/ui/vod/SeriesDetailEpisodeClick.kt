/*
 * Episode click: records the Episodes pane and the clicked index in nav, then starts playback of
 * that episode.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem
import tv.q.player.ui.nav.PlayArgs

internal class SeriesDetailEpisodeClick(
    private val index: Int,
    private val episode: Episode,
    private val nav: MutableState<SeriesDetailState>,
    private val onPlay: (PlayArgs) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        // The season is left unchanged, and nav is updated before playback starts.
        nav.value = nav.value.copy(SeriesDetailPane.Episodes, episodeIndex = index)
        seriesDetailPlayEpisode(onPlay, item, episode)
    }
}

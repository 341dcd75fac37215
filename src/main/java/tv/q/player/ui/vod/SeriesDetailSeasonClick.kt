/*
 * Season click: switches to the Seasons pane, selects this season and resets the episode index to
 * 0.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState

internal class SeriesDetailSeasonClick(
    private val index: Int,
    private val nav: MutableState<SeriesDetailState>,
) : () -> Unit {
    override fun invoke() {
        nav.value = nav.value.copy(SeriesDetailPane.Seasons, season = index, episode = 0)
    }
}

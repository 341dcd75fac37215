/*
 * Binds one episode row's data to a no-argument callback that runs vodScreenLambda25 with it: the
 * index, the shared expanded-row state, the season and episode lists, the queue, and the play,
 * queue, download and select callbacks.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState

import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem

class VodScreenAction25(
    private val index: Int,
    private val expanded: MutableState<Int?>,
    private val seasons: List<String>,
    private val episode: Episode,
    private val episodes: List<Episode>,
    private val queue: List<Episode>,
    private val onPlay: () -> Unit,
    private val onQueue: () -> Unit,
    private val onDownload: () -> Unit,
    private val onSelect: (Episode) -> Unit,
    private val item: VodItem,
) : () -> Unit {

    /**
     * Returns nothing; every call forwards the same captured values.
     */
    override fun invoke() {
        vodScreenLambda25(
            index = index,
            expanded = expanded,
            seasons = seasons,
            episode = episode,
            episodes = episodes,
            queue = queue,
            onPlay = onPlay,
            onQueue = onQueue,
            onDownload = onDownload,
            onSelect = onSelect,
            item = item,
        )
    }
}

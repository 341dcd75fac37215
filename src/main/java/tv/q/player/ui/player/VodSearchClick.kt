/*
 * Click action for a movie search result. It saves the current query as a remembered search, then
 * opens the movie through onPlayVod.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.VodItem
import tv.q.player.ui.nav.PlayArgs

internal class VodSearchClick(
    private val vm: PlayerViewModel,
    private val onPlayVod: (PlayArgs) -> Unit,
    private val vod: VodItem,
    private val qDelegate: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        vm.rememberSearch(qDelegate.value)
        // PlayArgs carries the item's kind as its enum name string, followed by id, stream URL,
        // name and poster. The final flag is always false here.
        onPlayVod(
            PlayArgs(
                vod.kind.name,
                vod.id,
                vod.streamUrl,
                vod.name,
                vod.poster,
                false
            )
        )
    }
}

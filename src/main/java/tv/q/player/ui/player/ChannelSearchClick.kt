/*
 * Click action for a channel search result. It saves the current query text as a remembered
 * search, starts the channel in the view model, then closes the overlay.
 */
package tv.q.player.ui.player

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Channel

internal class ChannelSearchClick(
    private val vm: PlayerViewModel,
    private val channel: Channel,
    private val onClose: () -> Unit,
    private val qDelegate: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        // The query is read when the click happens, so the latest typed text is saved.
        vm.rememberSearch(qDelegate.value)
        vm.playChannel(channel); onClose()
    }
}

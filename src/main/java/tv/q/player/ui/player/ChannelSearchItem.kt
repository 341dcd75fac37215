/*
 * Renders the channel search result at a given index as a landscape card with the channel's name,
 * group title and logo. The click action is a ChannelSearchClick kept with remember, keyed on vm,
 * the channel and onClose. It is rebuilt only when one of these changes, and it reads the query
 * state when clicked.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import tv.q.player.data.model.Channel
import tv.q.player.ui.components.LandscapeCard

internal class ChannelSearchItem(
    private val items: List<Channel>,
    private val vm: PlayerViewModel,
    private val onClose: () -> Unit,
    private val qDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val c = items[index]
        // isLogo is true because the image is a channel logo, not a full picture.
        LandscapeCard(c.name, c.groupTitle, c.logo, onClick = remember(vm, c, onClose) {
            ChannelSearchClick(vm, c, onClose, qDelegate)
        }, isLogo = true)
    }
}

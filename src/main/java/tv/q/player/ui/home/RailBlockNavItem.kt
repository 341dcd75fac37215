/*
 * Draws one channel-and-programme pair of a rail as a 178dp landscape tile; the lazy list invokes
 * it once for each index.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

internal class RailBlockNavItem(
    private val items: List<Pair<Channel, NowNext>>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onChannel: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val pair = items[i]
        val channel = pair.first
        val nowNext = pair.second
        // The subtitle falls back to "On now" when nothing is on. A click records index i before
        // it reports the channel. Only tile itemIndex in an active row is highlighted.
        NavLandscape(
            title = channel.name,
            subtitle = nowNext.now?.title ?: "On now",
            logo = channel.logo,
            onClick = { onSelectItem(i); onChannel(channel) },
            active = rowActive && i == itemIndex,
            isChannel = true,
            width = 178.dp
        )
    }
}

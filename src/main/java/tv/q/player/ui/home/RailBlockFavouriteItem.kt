/*
 * Draws one favourite channel as a 178dp landscape tile. It finds the programme that is on now by
 * the channel's id. The lazy list invokes it once for each index.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

internal class RailBlockFavouriteItem(
    private val items: List<Channel>,
    private val favouriteNowById: Map<String, NowNext>,
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val onSelectItem: (Int) -> Unit,
    private val onChannel: (Channel) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val channel = items[i]
        // A channel that is not in favouriteNowById gets an empty NowNext, so favouriteSubtitle
        // always receives a value. A click records index i before it reports the channel.
        NavLandscape(
            title = channel.name,
            subtitle = HomeFavouriteSections.favouriteSubtitle(
                channel,
                favouriteNowById[channel.id] ?: NowNext(null, null)
            ),
            logo = channel.logo,
            onClick = { onSelectItem(i); onChannel(channel) },
            active = rowActive && i == itemIndex,
            isChannel = true,
            width = 178.dp
        )
    }
}

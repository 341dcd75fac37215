/*
 * Renders one channel of a rail as a landscape card showing its name, group title and logo,
 * selected only when the row is active and the index matches the chosen column.
 */
package tv.q.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.q.player.data.model.Channel
import tv.q.player.ui.home.NavLandscape

private class ChannelRailItemContent(
  private val items: List<Channel>,
  private val rowActive: Boolean,
  private val itemIndex: Int,
  private val onSelectItem: (Int) -> Unit,
  private val onChannel: (Channel) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
  @Composable override operator fun invoke(scope: LazyItemScope, i: Int) {
    val channel = items[i]
    NavLandscape(
      title = channel.name,
      subtitle = channel.groupTitle,
      imageUrl = channel.logo,
      selected = rowActive && i == itemIndex,
      onClick = remember(onSelectItem, i, onChannel, channel) {
        SearchChannelClick(onSelectItem, i, onChannel, channel)
      },
      isChannel = true,
    )
  }
}

/*
 * Binds the view model, play callback and query state, so a channel click can be forwarded to
 * playChannel with only the channel.
 */
package tv.q.player.ui.search

import androidx.compose.runtime.MutableState
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.PlayArgs

private class SearchChannelPlay(
  private val vm: SearchViewModel,
  private val onPlay: (PlayArgs) -> Unit,
  private val q: MutableState<String>,
) : (Channel) -> Unit {
  override operator fun invoke(channel: Channel) = playChannel(vm, onPlay, q, channel)
}

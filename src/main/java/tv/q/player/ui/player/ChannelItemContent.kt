/*
 * Renders one card of the player's channel rail, where each entry pairs a kind tag with an
 * optional channel. A "guide" entry becomes a TV Guide tile that calls onOpenGuide. Other entries
 * show the channel name and its current programme title from the UI state's nowById map, and they
 * start playback through the view model when activated. A card is underlined only while
 * railFocused is true and railIndex equals its index.
 */
package tv.q.player.ui.player

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.theme.QTokens

// ─── Channel card rail (+ TV Guide tile) ───────────────────────────────────
// `underlined` is the rail focus.

@Suppress("LongParameterList")
internal class ChannelItemContent(
  private val items: List<Pair<String, Channel?>>,
  private val vm: PlayerViewModel,
  private val onOpenGuide: () -> Unit,
  private val ui: State<PlayerUi>,
  private val railFocused: MutableState<Boolean>,
  private val railIndex: MutableIntState,
  private val tokens: QTokens,
) : @Composable LazyItemScope.(Int, Pair<String, Channel?>) -> Unit {
  @Suppress("UNUSED_PARAMETER")
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    i: Int,
    item: Pair<String, Channel?>,
  ) {
    val it = items[i]
    val ch = it.second
    // A non-guide entry with a null channel gets an empty title.
    val title = if (it.first == "guide") "TV Guide" else ch?.name.orEmpty()
    val sub =
      if (it.first == "guide") {
        "Channels & what's on"
      } else {
        // With no current programme title, the subtitle falls back by kind: "recent" shows
        // "Recently watched", any other kind shows "On now".
        ui.value.nowById[ch?.id]?.now?.title ?: if (it.first == "recent") "Recently watched" else "On now"
      }
    val underlined = railFocused.value && railIndex.intValue == i
    // Activation opens the guide for a guide entry, plays a non-null channel, and does nothing for
    // a non-guide entry without a channel.
    NavHighlightBox(
      false,
      underlined,
      { if (it.first == "guide") onOpenGuide() else if (ch != null) vm.playChannel(ch) },
      Modifier.width(152.dp).height(100.dp),
      10.dp,
    ) {
      Column {
        Text(title, color = tokens.text)
        Text(sub, color = tokens.muted)
      }
    }
  }
}

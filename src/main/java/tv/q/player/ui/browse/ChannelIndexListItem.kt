/*
 * Renders one lazy-list channel row: it takes the channel at the index, its now/next entry and the
 * navigation state, then wraps the content in a highlight box that plays the channel on click.
 * Focus comes from nav.itemIndex, the playing marker from playingId.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.nav.NavHighlightBox
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.theme.QTokens
import tv.q.player.ui.theme.outfit

class ChannelIndexListItem(
    private val items: List<Channel>,
    private val nowById: Map<String, NowNext>,
    private val active: Boolean,
    private val nav: NavState,
    private val playingId: String?,
    private val onLongClick: ((Channel) -> Unit)?,
    private val onPlay: (Channel) -> Unit,
    private val nowNextColumns: Boolean,
    private val tokens: QTokens,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // Channels without an entry fall back to an empty NowNext so the row still renders.
        val nn = nowById[ch.id] ?: NowNext(null, null)
        // Focus needs an active list and a matching index; with itemIndex 3 only row 3 is focused.
        val focused = active && nav.itemIndex == i
        val isPlaying = ch.id == playingId
        NavHighlightBox(
            selected = isPlaying,
            focused = focused,
            onClick = remember(onPlay, ch) { { onPlay(ch) } },
            onLongClick = onLongClick?.let { handler -> remember(handler, ch) { { handler(ch) } } },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
        ) {
            Box {
                // Guide layout shows rich detail only on the playing or focused row.
                if (nowNextColumns) GuideNowNextRow(ch, nn, highlighted = isPlaying || focused)
                else LiveChannelBody(ch, nn)
                if (isPlaying) { // badge on the channel that is currently playing
                    Text(
                        "● WATCHING",
                        color = tokens.ice, fontSize = 9.sp, fontFamily = outfit, letterSpacing = 1.2.sp,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 4.dp, end = 10.dp),
                    )
                }
            }
        }
    }
}

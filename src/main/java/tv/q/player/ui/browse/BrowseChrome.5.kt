/*
 * Shows a group's channels as a lazy column, or a notice when the group is empty. Centering runs
 * in a LaunchedEffect keyed on the input mode, the active pane, the nav item index and the list
 * size, so it runs again whenever focus moves or the list changes. Each row is drawn by
 * ChannelIndexItem with the shared nav state, selection flag and callbacks.
 */
package tv.q.player.ui.browse

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.nav.ListCenterLock
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.boundedIndex
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

// Lists the channels of a group, keeps the focused channel in view and
// reports presses.
@Composable
fun ChannelIndexList(
    channels: List<Channel>,
    nowById: Map<String, NowNext>,
    groupKey: String?,
    nav: NavState,
    onPlay: (Channel) -> Unit,
    selected: Boolean = false,
    onSelect: ((Channel) -> Unit)? = null,
) {
    val tokens = LocalQ.current
    // An empty group returns here, before any list state or scroll effect is set up.
    if (channels.isEmpty()) {
        Text(
            "No channels in this group.",
            color = tokens.muted,
            fontFamily = Outfit,
            modifier = Modifier.padding(24.dp),
        )
        return
    }
    val listState = rememberLazyListState()
    val nowPane = nav.pane == NavPane.Content
    // Keep the focused row centered.
    // Skip D-pad centering while lists follow the finger.
    val fingerScroll = listsFollowFinger()
    // A change in any key cancels the running scroll and starts a new one.
    LaunchedEffect(fingerScroll, nowPane, nav.itemIndex, channels.size) {
        if (fingerScroll) return@LaunchedEffect
        if (!nowPane || channels.isEmpty()) return@LaunchedEffect
        // A null from boundedIndex ends the effect with no scroll.
        val idx = boundedIndex(nav.itemIndex, channels.size) ?: return@LaunchedEffect
        // The scroll target is the first visible row computed from idx, not idx itself.
        val firstVisible = ListCenterLock.firstVisible(
            idx, 6, channels.size)
        // Any exception from scrollToItem is swallowed, so the list stays where it was.
        runCatching { listState.scrollToItem(firstVisible) }
    }
    // Touch scrolling only when lists follow the finger.
    LazyColumn(
        state = listState,
        userScrollEnabled = listsFollowFinger(),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Rows are keyed by channel id, so ids must be unique within the group.
        itemsIndexed(channels, key = { _, it -> it.id }) { i, ch ->
            ChannelIndexItem(
                channels, nowById, nowPane, nav, groupKey, onSelect, onPlay, selected, tokens, i,
            )
        }
    }
}

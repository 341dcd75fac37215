/*
 * Shows the live TV channel list inside a padded, full-screen box by handing the current EPG
 * now/next map, playing channel id and navigation state to ChannelIndexList. Picking a channel
 * goes to playChannel, which gets the visible list, view model, session and navigation state. The
 * other callback goes to openChannelMenu, which fills the shared menu title, mode, index and item
 * states using the recording and playlist state.
 */
package tv.q.player.ui.live

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Playlist
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingStatus
import tv.q.player.ui.browse.ChannelIndexList
import tv.q.player.ui.menu.TvMenuItem
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.nav.PlayArgs

@Composable
internal fun LiveTvScreenContent(
    visible: List<Channel>,
    fingerScroll: Boolean,
    nav: MutableState<NavState>,
    vm: LiveViewModel,
    session: PlaybackSession,
    onPlay: (PlayArgs) -> Unit,
    scope: CoroutineScope,
    recActive: State<RecordingStatus?>,
    playlist: State<Playlist?>,
    nowById: State<Map<String, NowNext>>,
    playingId: MutableState<String?>,
    menuTitle: MutableState<String>,
    menuMode: MutableState<String>,
    menuIndex: MutableState<Int>,
    menu: MutableState<List<TvMenuItem>?>,
) {
    Box(Modifier.fillMaxSize().padding(start = 4.dp, top = 4.dp, end = 8.dp, bottom = 12.dp),
        contentAlignment = Alignment.TopStart) {
        // Reading nowById, playingId and nav through .value here means any change to them
        // recomposes the list, so EPG updates, a new playing channel or a focus move show up
        // without other wiring.
        ChannelIndexList(
            visible,
            nowById.value,
            playingId.value,
            nav.value,
            { playChannel(fingerScroll, visible, vm, session, onPlay, nav, playingId, it, false) },
            true,
            { openChannelMenu(scope, session, vm, menuTitle, menuMode, menuIndex, recActive, playlist, menu, it) },
        )
    }
}

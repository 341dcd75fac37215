/*
 * Builds the live TV header as a BrowseHeader titled "Home" whose back action calls onHome, with a
 * search field in its trailing slot and a sync indicator driven by EPG status.
 */
package tv.q.player.ui.live

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import tv.q.player.data.epg.EpgUpdateState
import tv.q.player.ui.browse.BrowseHeader
import tv.q.player.ui.browse.FindField
import tv.q.player.ui.nav.NavPane
import tv.q.player.ui.nav.NavState
import tv.q.player.ui.search.VoiceSearchHandle

@Composable
internal fun LiveTvScreenHeader(
    onHome: () -> Unit,
    voice: VoiceSearchHandle,
    findQuery: MutableState<String>,
    nav: MutableState<NavState>,
    imeOpen: MutableState<Boolean>,
    findMic: MutableState<Boolean>,
    imeNonce: MutableState<Int>,
    epgStatus: State<String?>,
) {
    // The find field counts as active only while the nav pane is Find. Typed text and keyboard
    // open or close go straight back into the caller's MutableStates. syncing is worked out from
    // epgStatus through EpgUpdateState.isUpdating on each recomposition.
    BrowseHeader(
        title = "Home",
        onBack = onHome,
        trailing = {
            FindField(
                findQuery.value, { findQuery.value = it },
                nav.value.pane == NavPane.Find,
                onLaunchVoice = voice.launch, micEnabled = true,
                imeOpen = imeOpen.value, onImeOpenChange = { imeOpen.value = it },
                micFocused = findMic.value, imeNonce = imeNonce.value,
            )
        },
        syncing = EpgUpdateState.isUpdating(epgStatus.value),
    )
}

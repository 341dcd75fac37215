/*
 * Turns a play request into playback on the shared PlaybackSession and mirrors the result in the
 * _ui state flow. play first cancels the previous request and clears the transport episodes, then
 * records a personal-guide origin when the request came from that guide. With an origin, a second
 * job refetches and sorts the guide's channels each time the library scope changes, and copies
 * them into the session and the UI state. A request job then checks that the channel is still
 * listed and that access is allowed, waits for the foreground and calls playAllowed.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs

@OptIn(ExperimentalCoroutinesApi::class)
class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    private val repo: QRepository = (app as AppContainer).repository
    private val session: PlaybackSession = (app as AppContainer).playbackSession
    private var channels: List<Channel> = emptyList()
    private var transportEpisodes: List<Episode> = emptyList()
    private var transportEpisodeOwner: String? = null
    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)
    private var personalChannelsJob: Job? = null
    private val _ui = MutableStateFlow(PlayerUi())
    private var playRequestJob: Job? = null

    // ---------------------------------------------------------------------
    // Playback control surface
    // ---------------------------------------------------------------------
}

/*
 * Turns a play request into the stream that actually starts, and publishes the player screen state
 * through _ui. The Android ViewModel gets the repository and the shared playback session from the
 * application object. playAllowed may hand off to a pending library return or start a live stream
 * early. It then swaps catch-up requests to a timeshift URL, and collects sibling episodes,
 * channel neighbours, now/next data and saved progress. Between slow steps it checks cancellation
 * and the session's foreground generation, and stops as soon as the request is stale.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import tv.q.player.QApplication
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.StartupPlayback

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the Application to be QApplication; any other type throws at construction.
     */
    private val repo: QRepository = (app as QApplication).repo
    private val session: PlaybackSession = (app as QApplication).playback

    /**
     * Read once at construction, so this is always the session's player from that moment.
     */
    private val player: ExoPlayer = session.player

    private val _ui = MutableStateFlow(PlayerUi())

    /**
     * Stays null for live playback, because progress is only prepared for non-live items.
     */
    private var primaryProgress: ProgressBinding? = null
    private var primaryMultiMedia: MultiPaneMedia? = null
    /**
     * When a neighbour lookup fails in ordinary zapping, this keeps the list from the previous
     * request.
     */
    private var channels: List<Channel> = emptyList()
    /**
     * Null means ordinary zapping. Non-null switches the channel list to personalChannels.
     */
    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)
    private var transportEpisodes: List<Episode> = emptyList()
    /**
     * Set to the episode id only when transportEpisodes is non-empty, and null otherwise.
     */
    private var transportEpisodeOwner: String? = null
    private var queuedNext: Episode? = null

    private var libraryReturn: PlayArgs? = null
    /**
     * The generation is compared against the session at each checkpoint, so work from a superseded
     * request never reaches playInternal.
     */
}

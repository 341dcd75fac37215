/*
 * Drives one ExoPlayer for live channels and on-demand episodes and turns its state into a
 * PlayerUi flow for the screen. Loading goes through playInternal, which either reuses the running
 * pipeline or resets the track info, sets a new media item and prepares it. Play and pause wishes
 * go to PlaybackSession rather than straight to the player. The transport, record and seek helpers
 * read the shared current args and the player's loaded item. Async work captures current, the
 * media item and session.workGeneration first, then checks them again before acting, so a result
 * is dropped once the user has moved on.
 */
package tv.q.player.ui.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.nav.LiveRetune
import tv.q.player.ui.nav.PlayArgs

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    val repo = QRepository(app)
    /**
     * The session gets viewModelScope, so coroutines it starts there are cancelled when this view
     * model is cleared.
     */
    val session = PlaybackSession(repo, viewModelScope)

    private val recordings = RecordingManager()

    /** The arg set currently loaded. */
    private var current: PlayArgs? = null
    /**
     * One player lives for the whole view model; new items replace the loaded one instead of
     * creating another player.
     */
    val player: ExoPlayer = PlaybackHttp.newPlayer(app)

    private var bufferJob: Job? = null
    private var primaryProgress: ProgressBinding? = null
    /**
     * Id of the item that transportEpisodes was loaded for; the episode list is used only while
     * this equals current.id.
     */
    private var transportEpisodeOwner: String? = null

    /** Episodes of the current series, in order, used for previous/next episode transport. */
    private var transportEpisodes: List<Episode> = emptyList()

    // The channel list the player zaps through.
    var channels: List<Channel> = emptyList()
        private set

    private val _ui = MutableStateFlow(PlayerUi())

    val ui: StateFlow<PlayerUi> = _ui.asStateFlow()

    /**
     * Writes player callbacks into _ui. In the idle or ready state, both isBuffering and ended are
     * false.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _ui.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            _ui.update {
                it.copy(
                    isBuffering = state == Player.STATE_BUFFERING,
                    ended = state == Player.STATE_ENDED,
                )
            }
        }
    }

    init {
        player.addListener(playerListener)
    }

    override fun onCleared() {
        player.removeListener(playerListener)
        player.release()
        super.onCleared()
    }

    /** Load + play a live channel from the channel reel (channel-up/down). */
    fun playChannel(ch: Channel) =
        play(PlayArgs("LIVE", ch.id, ch.streamUrl, ch.name, ch.logo, live = true, channelId = ch.id))
}

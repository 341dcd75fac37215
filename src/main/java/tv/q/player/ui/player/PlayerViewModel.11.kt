/*
 * Wraps one ExoPlayer and a PlaybackSession for the player screen and keeps a PlayerUi StateFlow
 * in step with them. A player listener copies the track lists and selected track names into that
 * state, and when playback ends it saves progress and offers the queued next episode. Track
 * choices become trackSelectionParameters overrides. A chosen audio language is stored in
 * settings, and applyPreferredAudio applies it again later. Progress is saved only when the
 * current args match the playing media item and their bound epoch. onCleared saves once more
 * before the jobs are cancelled and releaseAux runs.
 */
package tv.q.player.ui.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import tv.q.player.data.model.AspectMode
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.ChannelLoadControl
import tv.q.player.player.OwnedMediaSourceFactory
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.nav.PlayArgs

@OptIn(UnstableApi::class)
class PlayerViewModel(
    app: Application,
    private val repo: QRepository,
    private val settings: SettingsStore,
    private val http: OkHttpClient,
) : AndroidViewModel(app) {
    val session = PlaybackSession(app, http)

    private val _ui = MutableStateFlow(PlayerUi())

    private var current: PlayArgs? = null
    private var primaryProgress: ProgressBinding? = null
    private var progressJob: Job? = null
    private var bufferJob: Job? = null

    /**
     * Declared before the init block below, because property initializers and init blocks run in
     * order; registering earlier would pass an uninitialized listener.
     */
    private val appVisibilityListener: (Boolean) -> Unit = { active ->
        if (active) recoverPrimaryAfterForeground()
    }

    init {
        session.addAppVisibilityListener(appVisibilityListener)
    }

    val player: ExoPlayer = buildPlayer(app)

    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia>>(emptyList())

    /**
     * Registered in the init block after it, once both player and this listener are initialized.
     */
    private val playerListener = object : Player.Listener {
        override fun onTracksChanged(tracks: Tracks) {
            // Gives the label of the first selected track of a type, or an empty string when none
            // is selected.
            val name = { type: Int ->
                tracksOf(tracks, type).firstOrNull { it.selected }?.label.orEmpty()
            }
            _ui.value = _ui.value.copy(
                audioTracks = tracksOf(tracks, C.TRACK_TYPE_AUDIO),
                subtitleTracks = tracksOf(tracks, C.TRACK_TYPE_TEXT),
                videoTracks = tracksOf(tracks, C.TRACK_TYPE_VIDEO),
                audioName = name(C.TRACK_TYPE_AUDIO),
                subtitleName = name(C.TRACK_TYPE_TEXT),
                videoName = name(C.TRACK_TYPE_VIDEO),
            )
        }
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                persistProgress()
                offerNext(force = true)
            }
        }
    }

    init {
        player.addListener(playerListener)
    }
}

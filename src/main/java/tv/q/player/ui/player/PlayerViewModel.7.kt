/*
 * Turns channel picks into live playback for the player screen. Each request first passes the
 * personal-guide, visibility and foreground checks, then updates the single `_ui` state and starts
 * the primary player. Zap history, resume position and a fresh now/next refresh are saved
 * afterwards in the background. In multi-view, pane 0 mirrors the primary player and each other
 * pane drives its own ExoPlayer from `extraPlayers`. The pane lists (`_multiChannels`,
 * `_multiPanes`) are index-aligned and are rewritten as new lists so collectors see each change.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackHttp
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs

class PlayerViewModel(application: Application) : AndroidViewModel(application) {

    /** Favourites/History context while that guide is open, else null. */
    private val personalOrigin = MutableStateFlow<PersonalGuideOrigin?>(null)

    /** The open channel's neighbours. */
    var channels: List<Channel> = emptyList()
        private set

    /**
     * Built from the same `AppGraph` services that `settings` and `session` use below.
     */
    private val repo = QRepository(
        api = AppGraph.get(application).api,
        catalogDao = AppGraph.get(application).db.catalogDao(),
        prefs = AppGraph.get(application).settings,
    )
    private val settings = AppGraph.get(application).settings

    private val session = AppGraph.get(application).session

    // ── Multi-view ────────────────────────────────────────────────────────────
    /** Channels shown in the multi-view panes; pane 0 is the primary player. */
    private val _multiChannels = MutableStateFlow<List<Channel>>(emptyList())

    /** Media shown in each multi-view pane; pane 0 is the primary player. */
    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia?>>(emptyList())

    /** Per-pane error messages, keyed by pane index. */
    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())

    /** Pending buffering jobs, keyed by pane index. */
    private val multiBufferJobs = mutableMapOf<Int, Job>()

    /** Players for the non-primary panes; pane n uses index n - 1. */
    private var extraPlayers: List<ExoPlayer> = emptyList()

    /** Media of the primary pane (pane 0). */
    private var primaryMultiMedia: MultiPaneMedia? = null

    /** Pane whose audio is currently selected. */
    private var multiAudioPane = 0

    /**
     * Holds the screen's state; every update replaces it with a `copy` so collectors get a new
     * value.
     */
    private val _ui = MutableStateFlow(PlayerUi())

    // Job that resolves + sets up a channel after a zap. Cancelled if the user zaps again before it lands.
    private var playRequestJob: Job? = null

    // Job of the current row-focus preview.
    private var previewZapJob: Job? = null

    private val _multiContext = MutableStateFlow<MultiContext?>(null)

    /** Multi-view context; null while multi-view is not active. */
    val multiContext = _multiContext.asStateFlow()
}

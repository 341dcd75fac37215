/*
 * Runs one main ExoPlayer, wrapped in a PlaybackSession, as pane 0 of a multi-view, plus extra
 * mirror players for panes 1..n. Pane state lives in separate StateFlows indexed by pane number,
 * while per-player helpers sit in maps keyed by the ExoPlayer instance. releaseAux saves a layout
 * snapshot before it tears everything down, then bumps multiGeneration. restartMultiPane does its
 * work in a coroutine that checks both generation counters and object identity again after each
 * suspension, so it cannot act on a pane that has since been replaced or released.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tv.q.player.data.api.XtreamApi
import tv.q.player.data.db.QDatabase
import tv.q.player.data.model.Channel
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.player.ForegroundResume
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.StreamRecovery
import tv.q.player.player.VodRecoveryRules

/** Drives the main player and its multi-pane view. */
class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Single database handle whose DAOs back every repository table below.
     */
    private val database = QDatabase.get(app)

    /**
     * Scoped to viewModelScope, so its coroutines stop when this ViewModel is cleared; releaseAux
     * resets its multi-view screen count to 0.
     */
    private val recordings = RecordingManager(app, viewModelScope)

    /**
     * The principal player, always returned for pane 0; PlaybackSession owns its play intent and
     * recovery.
     */
    private val player = ExoPlayer.Builder(app).build()

    val session = PlaybackSession(player)
    val repo = QRepository(
        api = XtreamApi.create(app),
        playlists = database.playlists(),
        channels = database.channels(),
        programs = database.programs(),
        progress = database.progress(),
        vod = database.vod(),
        subscriptions = database.subscriptions(),
        recordings = database.recordings(),
        streamHealth = database.streamHealth(),
    )

    private val _ui = MutableStateFlow(PlayerUi())

    /** Remembers the last multi-view layout so it can be restored. */
    private val multiMemory = MultiViewMemory()

    /**
     * While this is null, zapPane returns without changing any pane.
     */
    private val multiContext: StateFlow<MultiContext?> = MutableStateFlow(null)

    /**
     * Buffer watch for pane 0; setMultiPlaying cancels it whenever pane 0's play intent changes.
     */
    private var bufferJob: Job? = null

    /**
     * An empty list means no multi-view is active; releaseAux uses that to decide whether to
     * snapshot the layout and restore audio.
     */
    private val _multiChannels = MutableStateFlow<List<Channel>>(emptyList())
    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia>>(emptyList())
    /**
     * Pane indexes in display order; MultiView.moveToLarge rearranges them without touching any
     * player.
     */
    private val _multiOrder = MutableStateFlow<List<Int>>(emptyList())

    /** Resize overrides keyed by pane. */
    private val _multiResize = MutableStateFlow<Map<Int, Int>>(emptyMap())
    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())

    /**
     * Keyed by player instance rather than pane index, so an entry must be removed when its mirror
     * is released or the released player stays reachable.
     */
    private val auxiliaryProgress: MutableMap<ExoPlayer, ProgressBinding> = HashMap()
    /**
     * Keyed by pane index, unlike the player-keyed maps around it.
     */
    private val multiBufferJobs: MutableMap<Int, Job> = HashMap()
    private val auxiliaryRecovery: MutableMap<ExoPlayer, StreamRecovery> = HashMap()
    private val suspendedAux: MutableMap<ExoPlayer, ForegroundResume<MediaItem>> = HashMap()

    /** The pane that holds the audio. */
    private var multiAudioPane = 0

    /** Mirror instances for panes 1..n, so "Stop multi-view" can release them without naming them. */
    private var extraPlayers: List<ExoPlayer> = emptyList()

    /**
     * Bumped when the multi-view is torn down, so pending pane work can tell that the pane it
     * was started for is gone.
     */
    private var multiGeneration = 0L

    override fun onCleared() {
        super.onCleared()
        player.release()
    }
}

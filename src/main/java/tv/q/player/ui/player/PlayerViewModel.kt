/*
 * Holds the state of a media player screen as an AndroidViewModel. It keeps one primary ExoPlayer
 * plus a list of extra players for a multi-pane view. Each pane's media, order, sizes and errors
 * are kept in paired mutable and read-only state flows, next to flows for the guide, categories
 * and recent channels. Nullable Job fields hold the coroutines for buffering, progress, sleep,
 * zapping and play requests. Most fields are lateinit, so each must be assigned before its first
 * read, or Kotlin throws UninitializedPropertyAccessException.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.Pair
import kotlin.Unit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository
import tv.q.player.player.ForegroundResume
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.StreamRecovery
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.nav.PlayArgs

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var repo: QRepository
    lateinit var settings: SettingsStore
    private lateinit var http: okhttp3.OkHttpClient
    lateinit var session: PlaybackSession
    private lateinit var recordings: RecordingManager

    private lateinit var multiMemory: MultiViewMemory
    private lateinit var personalOrigin: MutableStateFlow<PersonalGuideOrigin>
    private lateinit var player: ExoPlayer
    /**
     * Extra players for the multi-pane view, kept apart from the primary player above.
     */
    private lateinit var extraPlayers: List<ExoPlayer>
    /**
     * Each underscore field is the writable MutableStateFlow, and the plain-named field beside it
     * is the StateFlow exposed for reading, so updates go through the underscore field.
     */
    private lateinit var _multiChannels: MutableStateFlow<List<Channel>>
    private lateinit var multiChannels: StateFlow<List<Channel>>
    private lateinit var _multiPanes: MutableStateFlow<List<MultiPaneMedia>>
    private lateinit var multiPanes: StateFlow<List<MultiPaneMedia>>
    private lateinit var _multiOrder: MutableStateFlow<List<Int>>
    private lateinit var multiOrder: StateFlow<List<Int>>
    private lateinit var _multiResize: MutableStateFlow<Map<Int, Int>>
    private lateinit var multiResize: StateFlow<Map<Int, Int>>
    private lateinit var _multiErrors: MutableStateFlow<Map<Int, String>>
    private lateinit var multiErrors: StateFlow<Map<Int, String>>
    /**
     * These maps are keyed by ExoPlayer instance, so each auxiliary player has its own progress
     * binding, stream recovery and suspended resume entry.
     */
    private lateinit var auxiliaryProgress: Map<ExoPlayer, ProgressBinding>
    /**
     * Buffer jobs here are keyed by Int, unlike the ExoPlayer-keyed maps around it.
     */
    private lateinit var multiBufferJobs: Map<Int, Job>
    private lateinit var auxiliaryRecovery: Map<ExoPlayer, StreamRecovery>
    private lateinit var suspendedAux: Map<ExoPlayer, ForegroundResume<MediaItem>>
    /**
     * A Long counter that starts at zero, like multiGeneration below.
     */
    private var auxWorkGeneration = 0L

    private var bufferJob: Job? = null
    private var libraryReturn: PlayArgs? = null
    /**
     * Starts at zero, the first Int value.
     */
    private var multiAudioPane = 0
    private var multiGeneration = 0L
    private var multiPersistTick = 0
    private var persistTick = 0
    private var personalChannelsJob: Job? = null
    var playRequestJob: Job? = null
    private var previewZapJob: Job? = null
    private var primaryMultiMedia: MultiPaneMedia? = null
    private var primaryProgress: ProgressBinding? = null
    private var queuedNext: Episode? = null
    private var sleepJob: Job? = null
    private var transportEpisodeOwner: String? = null
    /**
     * Called with a single Boolean and returns nothing.
     */
    private lateinit var appVisibilityListener: (Boolean) -> Unit
    lateinit var multiContext: StateFlow<MultiContext?>
    private lateinit var multiPlaylistId: StateFlow<String>
    private lateinit var multiPinOn: StateFlow<Boolean>
    private lateinit var allMultiVodCategories: StateFlow<List<Category>>
    private lateinit var multiVodCategories: StateFlow<List<Category>>
    private lateinit var multiCategory: MutableStateFlow<String>
    private lateinit var multiPickerChannels: StateFlow<MultiPickerChannels?>
    var current: PlayArgs? = null

    /**
     * Both _ui and ui are public lateinit fields with a nullable PlayerUi value, so collectors
     * must handle null.
     */
    lateinit var _ui: MutableStateFlow<PlayerUi?>
    lateinit var ui: StateFlow<PlayerUi?>
    /**
     * Each emission is either null, or a pair of a String and a Programme that may itself be null.
     */
    lateinit var liveProgramme: kotlinx.coroutines.flow.Flow<Pair<String, Programme?>?>
    private lateinit var vodPromptEnabled: StateFlow<Boolean>
    private lateinit var vodSuggestion: StateFlow<LiveVodSuggestion>
    private lateinit var lineCount: StateFlow<Int>
    private lateinit var playerClockMode: StateFlow<PlayerClockMode>

    // Channels of the current live list.
    lateinit var channels: List<Channel>

    // Episodes of the current series season.
    private var transportEpisodes: List<Episode>? = null

    /**
     * Overrides no callbacks, so every Player.Listener method keeps its default no-op body.
     */
    private val playerListener = object : Player.Listener {}

    private var progressJob: Job? = null

    /**
     * The guide's selected category is the only mutable flow in this group; the other guide fields
     * are read-only StateFlows.
     */
    private lateinit var guideCategory: MutableStateFlow<String>
    private lateinit var guideCats: StateFlow<List<Category>>
    private lateinit var guidePinOn: StateFlow<Boolean>
    private lateinit var guideChannels: StateFlow<List<Channel>>
    private lateinit var guideProgrammes: StateFlow<List<Programme>>
    private lateinit var guideNowById: StateFlow<Map<String, NowNext>>
    private lateinit var recentZaps: StateFlow<List<Channel>>

}

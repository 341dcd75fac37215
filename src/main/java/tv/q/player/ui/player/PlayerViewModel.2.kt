/*
 * Runs the player screen around the ExoPlayer that the playback session owns, and manages extra
 * ExoPlayers for multi-view panes. Events from the main player arrive through one Player.Listener,
 * which writes track, size, pause and error state into a single PlayerUi flow. A polling coroutine
 * publishes position and saves progress, and many repository and settings flows are combined into
 * picker, guide and EPG state. An app-visibility listener parks the extra players when the app is
 * hidden and restores them when it returns. The init block registers both listeners and starts the
 * coroutines, so every flow is live from construction.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.EpgQueryPlan
import tv.q.player.data.repo.QRepository
import tv.q.player.player.ForegroundResume
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.StreamRecovery
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.home.HomeEpgRefresh

class PlayerViewModel(
    app: Application,
    val repo: QRepository,
    val settings: SettingsStore,
    private val http: OkHttpClient,
    private val session: PlaybackSession,
    private val recordings: RecordingManager,
    private val multiMemory: MultiViewMemory,
) : AndroidViewModel(app) {

    /**
     * Taken from the session when the view model is built; every listener, loop and track update
     * reads this same instance.
     */
    val player: ExoPlayer = session.getPlayer()

    /**
     * Counts polling ticks only while extra players exist; every 12th tick (about 9.6 s at 800 ms
     * per tick) saves progress for each pane.
     */
    private var multiPersistTick = 0

    /**
     * Code that looks up a player's pane in _multiPanes uses indexOf(player) + 1 because of this
     * offset.
     */
    var extraPlayers: List<ExoPlayer> = emptyList()   // index i is pane i + 1
        private set

    /**
     * Advances only on ticks where the main player reports a positive duration, so ticks with
     * unknown length do not count toward a save.
     */
    private var persistTick = 0

    /**
     * Handle of the polling loop started in init, which runs in viewModelScope.
     */
    private var progressJob: Job? = null

    /**
     * The mutable multi-view flows are written only inside this class, and the screen reads the
     * read-only views.
     */
    private val _multiChannels = MutableStateFlow<List<Channel>>(emptyList())
    val multiChannels: StateFlow<List<Channel>> = _multiChannels.asStateFlow()

    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia>>(emptyList())
    val multiPanes: StateFlow<List<MultiPaneMedia>> = _multiPanes.asStateFlow()

    private val _multiOrder = MutableStateFlow<List<Int>>(emptyList())
    val multiOrder: StateFlow<List<Int>> = _multiOrder.asStateFlow()

    private val _multiResize = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val multiResize: StateFlow<Map<Int, Int>> = _multiResize.asStateFlow()

    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())
    val multiErrors: StateFlow<Map<Int, String>> = _multiErrors.asStateFlow()

    /**
     * Keyed by ExoPlayer instance, so each entry belongs to one auxiliary player.
     */
    private val auxiliaryProgress = mutableMapOf<ExoPlayer, ProgressBinding>()
    private val multiBufferJobs = mutableMapOf<Int, Job>()
    /**
     * Consulted for the play intent when parking and for invalidate, sourceChanged and
     * holdForBuffer when restoring; the ?. calls skip players with no entry.
     */
    private val auxiliaryRecovery = mutableMapOf<ExoPlayer, StreamRecovery>()

    // Snapshots of the auxiliary panes, taken when the app leaves the foreground.
    private val suspendedAux = mutableMapOf<ExoPlayer, ForegroundResume<MediaItem>>()
    /**
     * Holds -1 until the first park, then the session's work generation at the moment of parking;
     * on return it is compared with the current generation.
     */
    private var auxWorkGeneration = -1L

    // Parks the auxiliary players in the background and restores them on return, unless the
    // session's work generation changed in between.
    private val appVisibilityListener: (Boolean) -> Unit = { visible ->
        if (!visible && suspendedAux.isEmpty()) {
            auxWorkGeneration = session.getWorkGeneration()
            extraPlayers.forEach { p ->
                val pane = _multiPanes.value.getOrNull(extraPlayers.indexOf(p) + 1)
                // A pane with no args is treated as live.
                val live = pane?.args?.live ?: true
                // The recorded play flag prefers the recovery's wantsPlayback over playWhenReady,
                // so a pane that intends to play during recovery is restored as playing.
                suspendedAux[p] = ForegroundResume<MediaItem>().apply {
                    suspend(
                        p.currentMediaItem,
                        live,
                        p.currentPosition,
                        auxiliaryRecovery[p]?.wantsPlayback ?: p.playWhenReady,
                        p.volume,
                    )
                }
                // The recovery is invalidated first, then the player is paused, then PlaybackHttp
                // releases it.
                auxiliaryRecovery[p]?.invalidate()
                p.playWhenReady = false
                PlaybackHttp.release(p)
            }
        } else if (visible) {
            suspendedAux.forEach { (p, resume) ->
                val s = resume.resume() ?: return@forEach
                // A player removed from the panes, or a change in the session generation since
                // parking, leaves that player stopped.
                if (p !in extraPlayers || auxWorkGeneration != session.getWorkGeneration()) return@forEach
                auxiliaryRecovery[p]?.sourceChanged()
                // A null saved position becomes C.TIME_UNSET, which makes Media3 start at the
                // item's default position.
                p.setMediaItem(
                    s.item,
                    s.positionMs?.toLong() ?: C.TIME_UNSET,
                )
                p.volume = s.volume
                p.prepare()
                // playWhenReady stays false here, and only the recovery object receives the intent
                // to play; for playing panes, holdForBuffer is given a hold computed from the
                // pane's current live flag and the saved position, or 0.
                auxiliaryRecovery[p]?.playingIntent = s.playing
                if (s.playing) auxiliaryRecovery[p]?.holdForBuffer(
                    VodStartBuffer.holdPlay(
                        _multiPanes.value.getOrNull(extraPlayers.indexOf(p) + 1)?.args?.live ?: true,
                        s.positionMs?.toLong() ?: 0L,
                    )
                )
            }
            // Emptying the map lets the next hidden event park the players again.
            suspendedAux.clear()
        }
    }

    /**
     * Null means there is no personal-guide origin; the picker, recent zaps, guide categories,
     * guide channels and the init channel choice all depend on it.
     */
    private val personalOrigin = kotlinx.coroutines.flow.MutableStateFlow<PersonalGuideOrigin?>(null)

    /**
     * Stays null until the playlist, hidden-category and parental flows have each emitted at least
     * once.
     */
    private val multiContext: StateFlow<MultiContext?> = combine(
        repo.getActivePlaylist(), repo.getHiddenCategoryIds(), settings.getParentalEnabled()
    ) { p, hidden, pinOn -> multiContextOf(p, hidden, pinOn) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val multiPlaylistId = repo.getActivePlaylist()
        .map { it?.id }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Starts as true until the parental setting emits.
     */
    private val multiPinOn = settings.getParentalEnabled()
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Stays null until both the movie and the series category flows have emitted.
     */
    private val allMultiVodCategories = combine(
        repo.getMovieCategories(), repo.getSeriesCategories()
    ) { movies, series -> allVodCategoriesOf(movies, series) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val multiVodCategories: StateFlow<List<Category>> = combine(
        allMultiVodCategories, multiContext
    ) { all, ctx -> multiVodCategoriesOf(all, ctx) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val multiCategory = MutableStateFlow("ALL")
    /**
     * transformLatest cancels the previous picker flow whenever the category or the origin
     * changes; the initial value is an "ALL" picker.
     */
    val multiPickerChannels = combine(
        multiCategory, personalOrigin
    ) { category, origin -> category to origin }
        .transformLatest { (category, origin) ->
            emitAll(multiPickerFlow(category, origin, this@PlayerViewModel))
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            MultiPickerChannels("ALL"),
        )

    /**
     * Every listener callback updates this state by copying the current value and replacing it.
     */
    val _ui = MutableStateFlow(PlayerUi())
    val ui: StateFlow<PlayerUi> = _ui.asStateFlow()

    // Current programme of the live channel: null on every channel change, then refreshed each minute.
    val liveProgramme: Flow<Pair<String, Programme?>?> = _ui
        .map { it.channel }
        .distinctUntilChanged()
        .transformLatest<Channel?, Pair<String, Programme?>?> { channel ->
            emit(null)
            channel ?: return@transformLatest
            // The nowNext already in the UI state is passed as the default for the query.
            var nowNext = EpgQueryPlan.queryOrDefault(_ui.value.nowNext) { repo.nowNextFor(channel) }
            while (true) {
                // The result is written and emitted only while the state is still live on this
                // channel's id, so a late query cannot label a different channel.
                if (_ui.value.live && _ui.value.channel?.id == channel.id)
                    _ui.value = _ui.value.copy(nowNext = nowNext)
                if (_ui.value.live && _ui.value.channel?.id == channel.id) {
                    emit(channel.id to nowNext.now)
                }
                // Sleeps for the delay that HomeEpgRefresh computes from the wall clock, then
                // queries again.
                delay(HomeEpgRefresh.delayUntilNextMinute(System.currentTimeMillis()))
                nowNext = EpgQueryPlan.queryOrDefault(_ui.value.nowNext) {
                    repo.nowNextFor(channel)
                }
            }
        }
        .distinctUntilChanged()

    /**
     * Starts as false until the setting emits.
     */
    val vodPromptEnabled = settings.getVodPromptEnabled()
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val vodSuggestion = vodPromptEnabled.transformLatest { on ->
        emitAll(vodSuggestionFlow(on, this@PlayerViewModel))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Starts at 1, and a null playlist passes a null source type to lineCountOf.
     */
    private val lineCount = repo.getActivePlaylist().map { lineCountOf(it?.sourceType) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    val playerClockMode = settings.getPlayerClockMode()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PlayerClockMode.OFF)

    private val recentZaps = personalOrigin
        .transformLatest { origin -> emitAll(recentZapsFlow(origin, this@PlayerViewModel)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val guideCategory = MutableStateFlow("ALL")
    private val guideCats = personalOrigin
        .transformLatest { origin -> emitAll(guideCatsFlow(origin, this@PlayerViewModel)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as false until the parental setting emits.
     */
    private val guidePinOn = settings.getParentalEnabled()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val guideChannels = combine(guideCategory, personalOrigin) { category, origin ->
        category to origin
    }.transformLatest { (category, origin) ->
        emitAll(guideChannelsFlow(category, origin, this@PlayerViewModel))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val guideProgrammes = repo.observeGuide(5)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Refers to the repository's cached flow directly, with no stateIn.
     */
    private val guideNowById: StateFlow<Map<String, NowNext>> = repo.cachedNowNext

    var channels: List<Channel> = emptyList()

    private var transportEpisodes: List<tv.q.player.data.model.Episode> = emptyList()

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // Progress is saved before offerNext(true), so the finishing position is recorded
            // before the next item is offered.
            if (state == Player.STATE_ENDED && session.canCompletePlayback()) {
                persistProgress()
                offerNext(true)
            }
            // Reaching READY clears any error and reruns the track update from
            // player.currentTracks.
            if (state == Player.STATE_READY) {
                _ui.value = _ui.value.copy(error = null)
                onTracksChanged(player.currentTracks)
            }
        }
        // An error is cleared only when playback starts; pausing keeps the existing error.
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _ui.value = _ui.value.copy(
                error = if (isPlaying) null else _ui.value.error,
                paused = !isPlaying,
            )
        }
        override fun onTracksChanged(tracks: Tracks) {
            // Reads player.currentTracks, not the tracks parameter.
            val audio = tracksOf(player.currentTracks, C.TRACK_TYPE_AUDIO)
            val subs = tracksOf(player.currentTracks, C.TRACK_TYPE_TEXT)
            // Frame rate of the first video track; null when it is unknown.
            val fps = player.currentTracks.groups
                .firstOrNull { it.type == C.TRACK_TYPE_VIDEO }
                ?.getTrackFormat(0)
                ?.frameRate?.takeIf { it > 0f && it.isFinite() }
                ?.let { "${it.toInt()} fps" }
            // The audio label is the selected track's label, or else the first track's;
            // tracksReady is true once groups exist or the player is READY.
            _ui.value = _ui.value.copy(
                audioTracks = audio, subtitleTracks = subs,
                subtitleNote = if (subs.isEmpty()) "No subtitles on this stream" else null,
                audioLabel = audio.firstOrNull { it.selected }?.label ?: audio.firstOrNull()?.label,
                fpsLabel = fps,
                trackMenuOwner = trackMenuOwner(),
                tracksReady = player.currentTracks.groups.isNotEmpty() || player.playbackState == Player.STATE_READY,
            )
            // Runs after the new track lists are published.
            applyPreferredAudio()
        }
        override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
            // For example, 1920 by 1080 gives "1920×1080", and a zero dimension gives null.
            val res = if (videoSize.width > 0 && videoSize.height > 0) "${videoSize.width}×${videoSize.height}" else null
            _ui.value = _ui.value.copy(videoSize = res)
        }

        // Clears the track lists and tracksReady on every item change, so the menus stay empty
        // until onTracksChanged fills them for the new item.
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            _ui.value = _ui.value.copy(
                audioTracks = emptyList(), subtitleTracks = emptyList(),
                trackMenuOwner = trackMenuOwner(), tracksReady = false,
            )
        }
    }

    init {
        player.addListener(playerListener)
        session.addAppVisibilityListener(appVisibilityListener)

        viewModelScope.launch {
            // Each non-null preview switches the UI to that channel in live mode and clears the
            // error; null previews are ignored.
            session.getPreview().collect { p -> if (p != null) _ui.value = _ui.value.copy(channel = p.channel, live = true, error = null) }
        }

        // Runs once; it chooses the zap list only if a channel is already set, taking personal
        // channels when an origin exists and repository neighbours otherwise.
        viewModelScope.launch {
            _ui.value.channel?.let {
                channels = if (personalOrigin.value != null) {
                    personalChannels()
                } else {
                    repo.zapNeighbors(it)
                }
            }
        }
        // Publishes position and duration every 800 ms; progress is persisted every 12th tick.
        progressJob = viewModelScope.launch {
            // The first poll waits 800 ms.
            kotlinx.coroutines.delay(800)
            while (true) {
                val d = player.duration
                // A zero or negative duration, such as C.TIME_UNSET, skips publishing, the prompt
                // and the save.
                if (d > 0) {
                    _ui.value = _ui.value.copy(positionMs = player.currentPosition, durationMs = d)
                    // The next-episode prompt is suppressed during stream recovery and while any
                    // multi-view pane exists.
                    if (!session.isRecovering() && _multiPanes.value.isEmpty() &&
                        NextEpisode.shouldPrompt(player.currentPosition, d)
                    ) offerNext(false)
                    if (++persistTick % 12 == 0) persistProgress()
                }
                // Pane saves run even when the main player's duration is unknown, and they cover
                // panes 1 to extraPlayers.size.
                if (extraPlayers.isNotEmpty() && ++multiPersistTick % 12 == 0)
                    extraPlayers.indices.forEach { persistMultiProgress(it + 1) }
                kotlinx.coroutines.delay(800)
            }
        }

        // collectLatest cancels an unfinished apply when a newer guide channel list arrives.
        viewModelScope.launch { guideChannels.collectLatest(::applyGuideChannels) }
    }
}

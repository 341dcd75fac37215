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

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import tv.q.player.data.model.AspectMode
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.LineBudget
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem
import tv.q.player.data.prefs.PlayerClockMode
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.EpgQueryPlan
import tv.q.player.data.repo.QRepository
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.ChannelLoadControl
import tv.q.player.player.ForegroundResume
import tv.q.player.player.OwnedMediaSourceFactory
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.player.StreamRecovery
import tv.q.player.player.VodRecoveryRules
import tv.q.player.ui.guide.PersonalGuideOrigin
import tv.q.player.ui.guide.PersonalGuidePolicy
import tv.q.player.ui.home.HomeEpgRefresh
import tv.q.player.ui.nav.LiveRetune
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.nav.StartupPlayback


class PlayerViewModel(
    app: Application,
    val repo: QRepository,
    val settings: SettingsStore,
    private val http: OkHttpClient,
    internal val session: PlaybackSession,
    private val recordings: RecordingManager,
    private val multiMemory: MultiViewMemory,
) : AndroidViewModel(app) {

    /**
     * Taken from the session when the view model is built; every listener, loop and track update
     * reads this same instance.
     */
    val player: ExoPlayer = session.player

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
    private val _multiChannels = MutableStateFlow<List<Channel?>>(emptyList())
    val multiChannels: StateFlow<List<Channel?>> = _multiChannels.asStateFlow()

    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia?>>(emptyList())
    val multiPanes: StateFlow<List<MultiPaneMedia?>> = _multiPanes.asStateFlow()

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
            auxWorkGeneration = session.workGeneration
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
                if (p !in extraPlayers || auxWorkGeneration != session.workGeneration) return@forEach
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
                auxiliaryRecovery[p]?.setPlayingIntent(s.playing)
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
    internal val multiContext: StateFlow<MultiContext?> = combine(
        repo.activePlaylist, repo.hiddenCategoryIds, settings.parentalEnabled
    ) { p, hidden, pinOn -> MultiContextFactory()(p, hidden, pinOn) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    internal val multiPlaylistId = repo.activePlaylist
        .map { it?.id }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Starts as true until the parental setting emits.
     */
    internal val multiPinOn = settings.parentalEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Stays null until both the movie and the series category flows have emitted.
     */
    private val allMultiVodCategories = combine(
        repo.movieCategories, repo.seriesCategories
    ) { movies, series -> MultiVodMerger()(movies, series) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    internal val multiVodCategories: StateFlow<List<Category>> = combine(
        allMultiVodCategories, multiContext
    ) { all, ctx -> VodCategoryFilter(all, ctx) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    internal val multiCategory = MutableStateFlow("ALL")
    /**
     * transformLatest cancels the previous picker flow whenever the category or the origin
     * changes; the initial value is an "ALL" picker.
     */
    val multiPickerChannels: StateFlow<MultiPickerChannels> = combine(
        multiCategory, personalOrigin
    ) { category, origin -> category to origin }
        .transformLatest { (category, origin) ->
            emitAll(this@PlayerViewModel.multiPickerChannels(category to origin))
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
            var nowNext = EpgQueryPlan.queryOrDefault(_ui.value.nowNext) { repo.nowNext(channel) }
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
                    repo.nowNext(channel)
                }
            }
        }
        .distinctUntilChanged()

    /**
     * Starts as false until the setting emits.
     */
    val vodPromptEnabled = settings.vodPromptEnabled
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val vodSuggestion: StateFlow<LiveVodSuggestion?> = vodPromptEnabled.transformLatest { on ->
        emitAll(this@PlayerViewModel.vodSuggestionFlow(on))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Starts at 1; a null playlist, or one with no connection limit, counts as 1 line.
     */
    internal val lineCount = PlayerViewModelSpecialMap3(repo.activePlaylist)
        .stateIn(viewModelScope, SharingStarted.Eagerly, 1)

    val playerClockMode = settings.playerClockMode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), PlayerClockMode.OFF)

    val recentZaps: StateFlow<List<Channel>> = personalOrigin
        .transformLatest { origin -> emitAll(this@PlayerViewModel.recentZapsFlow(origin)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    internal val guideCategory = MutableStateFlow("ALL")
    val guideCats: StateFlow<List<Category>> = personalOrigin
        .transformLatest { origin -> emitAll(this@PlayerViewModel.categoryListFor(origin)) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Starts as false until the parental setting emits.
     */
    private val guidePinOn = settings.parentalEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val guideChannels: StateFlow<List<Channel>> = combine(guideCategory, personalOrigin) { category, origin ->
        category to origin
    }.transformLatest { (category, origin) ->
        emitAll(this@PlayerViewModel.guideChannels(category to origin))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val guideProgrammes = repo.observeGuide(5)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Refers to the repository's cached flow directly, with no stateIn.
     */
    internal val guideNowById: StateFlow<Map<String, NowNext>> = repo.cachedNowNext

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
                audio = audio, text = subs,
                subtitleHint = if (subs.isEmpty()) "No subtitles on this stream" else null,
                audioLabel = audio.firstOrNull { it.selected }?.label ?: audio.firstOrNull()?.label,
                fpsLabel = fps,
                tracksOwner = trackMenuOwner(),
                tracksReady = player.currentTracks.groups.isNotEmpty() || player.playbackState == Player.STATE_READY,
            )
            // Runs after the new track lists are published.
            applyPreferredAudio()
        }
        override fun onVideoSizeChanged(videoSize: androidx.media3.common.VideoSize) {
            // For example, 1920 by 1080 gives "1920×1080", and a zero dimension gives null.
            val res = if (videoSize.width > 0 && videoSize.height > 0) "${videoSize.width}×${videoSize.height}" else null
            _ui.value = _ui.value.copy(videoLabel = res)
        }

        // Clears the track lists and tracksReady on every item change, so the menus stay empty
        // until onTracksChanged fills them for the new item.
        override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
            _ui.value = _ui.value.copy(
                audio = emptyList(), text = emptyList(),
                tracksOwner = trackMenuOwner(), tracksReady = false,
            )
        }
    }

    init {
        player.addListener(playerListener)
        session.addAppVisibilityListener(appVisibilityListener)

        viewModelScope.launch {
            // Each new preview channel switches the UI to that channel in live mode and clears the
            // error; no channel is ignored. The preview emits on every buffering or playing change,
            // so only a change of its channel counts (a zap or a movie keeps what play wrote).
            session.preview.map { it.channel }.distinctUntilChanged().collect { p -> if (p != null) _ui.value = _ui.value.copy(channel = p, live = true, error = null) }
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
                    _ui.value = _ui.value.copy(position = player.currentPosition, duration = d)
                    // The next-episode prompt is suppressed during stream recovery and while any
                    // multi-view pane exists.
                    if (!session.isRecovering && _multiPanes.value.isEmpty() &&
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
        viewModelScope.launch { guideChannels.collectLatest(NowNextRefresher(this@PlayerViewModel)::refresh) }
    }

    // ── From PlayerViewModel.kt, .3 ─ .11 ──
    var current: PlayArgs? = null
    private var libraryReturn: PlayArgs? = null
    var playRequestJob: Job? = null
    private var personalChannelsJob: Job? = null
    private var transportEpisodeOwner: String? = null
    private var primaryProgress: ProgressBinding? = null
    private var primaryMultiMedia: MultiPaneMedia? = null
    private var bufferJob: Job? = null
    var multiAudioPane: Int = 0
        private set
    private var multiGeneration = 0L
    private var previewZapJob: Job? = null


    // PlayerViewModel.3
    /**
     * Null when extraPlayers is empty.
     */
    val auxPlayer: ExoPlayer?
        get() = extraPlayers.firstOrNull()

    private fun vodPermitted(item: VodItem): Boolean {
        // Nothing is permitted until both the multi-view context and the category list have
        // loaded.
        val context = multiContext.value ?: return false
        val categories = allMultiVodCategories.value ?: return false
        // IDs of categories whose names look adult are passed to vodAllowed together with the pin
        // flag.
        val adultCategoryIds = categories
            .filter { looksAdult(it.name, null) }
            .mapTo(HashSet()) { it.id }
        return MultiView.vodAllowed(item, context.playlistId, context.hidden, adultCategoryIds, context.pinOn)
    }

    /**
     * Runs again whenever the items, the context or the category list change, and does its
     * filtering on the Default dispatcher. Collectors first see a loading placeholder from
     * onStart.
     */
    fun multiVodItems(kind: MediaKind, category: String): Flow<MultiPickerVod> =
        combine(
            repo.observeVod(kind.name, category, Int.MAX_VALUE),
            multiContext,
            allMultiVodCategories,
        ) { items, context, categories ->
            val adultCategoryIds = categories.orEmpty()
                .filter { looksAdult(it.name, null) }
                .mapTo(HashSet()) { it.id }
            // A null context gives an empty result with loading false, so the picker shows no
            // items rather than a spinner.
            val allowed = if (context == null) {
                emptyList()
            } else {
                items.filter { MultiView.vodAllowed(it, context.playlistId, context.hidden, adultCategoryIds, context.pinOn) }
            }
            MultiPickerVod(kind, category, allowed, ready = true)
        }
            .onStart { emit(MultiPickerVod(kind, category, emptyList(), ready = false)) }
            .flowOn(Dispatchers.Default)

    suspend fun multiEpisodes(series: VodItem): List<Episode> {
        // Non-series items and items that are not permitted skip the repository call entirely.
        if (series.kind != MediaKind.SERIES || !vodPermitted(series)) return emptyList()
        val episodes = repo.episodes(series.id)
        // The multi-view context may have changed while the episodes loaded.
        if (!vodPermitted(series)) return emptyList()
        // Keeps only episodes of this series in the same playlist. With the pin on, it also drops
        // episodes whose name or plot look adult. Sorting by season and then number puts season 1
        // episode 9 before season 2 episode 1.
        return episodes
            .filter { episode ->
                episode.playlistId == series.playlistId &&
                    episode.seriesId == series.id &&
                    (!multiPinOn.value || !looksAdult(episode.name, episode.plot))
            }
            .sortedWith(compareBy<Episode> { it.season }.thenBy { it.episodeNum })
    }

    suspend fun multiNowNext(channels: List<Channel>): Map<String, NowNext> {
        val context = multiContext.value ?: return emptyMap()
        val allowed = channels
            .filter { MultiView.channelAllowed(it, context.playlistId, context.hidden, context.pinOn) }
            .take(12)
        val nowNext = repo.nowNextBatch(allowed)
        // Drop the result when the multi-view context changed while loading.
        return if (multiContext.value == context) {
            MultiPickerGuide.accept(nowNext, allowed, context.playlistId.orEmpty(), System.currentTimeMillis())
        } else {
            emptyMap()
        }
    }

    private fun owned(args: PlayArgs): PlayArgs {
        // Without a personal origin the arguments pass through unchanged; with one, all four guide
        // fields are overwritten.
        val origin = personalOrigin.value ?: return args
        return args.copy(
            source = "personalGuide",
            personalCategory = origin.categoryId,
            personalPlaylist = origin.playlistId,
            personalProfile = origin.profileId,
        )
    }

    /** The guide's channels as play requests carrying its origin, as [owned] stamps them. */
    private fun itemsFrom(channels: List<Channel>, playlistId: String, profileId: String, categories: List<String>): List<PlayArgs> =
        channels.map {
            PlayArgs("LIVE", it.id, it.streamUrl, it.name, it.logo, true, it.id, source = "personalGuide",
                personalCategory = categories.firstOrNull().orEmpty(), personalPlaylist = playlistId, personalProfile = profileId)
        }

    private suspend fun personalChannels(): List<Channel> {
        val origin = personalOrigin.value ?: return emptyList()
        // The scope is read once here and read again after loading to detect a change.
        val scope = repo.libraryScope.first()
        if (!PersonalGuidePolicy.owns(origin, scope)) return emptyList()
        val guideChannels = repo.observePersonalGuideChannels(origin.categoryId).first()
        // The library scope or the guide origin may have changed while loading.
        return if (repo.libraryScope.first() != scope || personalOrigin.value != origin) {
            emptyList()
        } else {
            guideChannels
        }
    }

    fun rememberLibraryReturn() {
        val current = current
        // A non-live or missing current request clears any earlier value.
        libraryReturn = if (current == null || !current.live) null else current
    }

    internal fun trackMenuOwner(): PlayerTrackOwner? {
        // Returns null when there is no current item or it has no local URI.
        val item = player.currentMediaItem ?: return null
        val uri = item.localConfiguration?.uri ?: return null
        return PlayerTrackOwner(item.mediaId, uri.toString())
    }

    // Waits for the pending play request, then up to 3 s for the entry tool to become ready.
    suspend fun awaitEntryTool(args: PlayArgs): Boolean {
        // Without a pending request there is nothing to wait for.
        val job = playRequestJob ?: return false
        job.join()
        // The identity check catches a newer request that replaced the job. isCancelled is needed
        // because join returns normally for a cancelled job.
        if (job !== playRequestJob || job.isCancelled || current != args || _ui.value.error != null) {
            return false
        }
        val playlist = repo.activePlaylist.first() ?: return false
        // The loaded channel must belong to the active playlist, and the session must not be
        // suspended.
        if (_ui.value.channel?.playlistId != playlist.id || session.isSuspended) return false
        return withTimeoutOrNull(3000L) {
            // Polls every 50 ms, so roughly 60 checks fit in the 3000 ms limit. The loop stops
            // early if the request is replaced or an error appears.
            while (player.playbackState != Player.STATE_READY) {
                if (job !== playRequestJob || current != args || _ui.value.error != null) {
                    return@withTimeoutOrNull false
                }
                delay(50L)
            }
            // A timeout returns null, and the comparison with true turns that into false.
            _ui.value.channel?.playlistId == playlist.id
        } == true
    }

    // PlayerViewModel.4
    fun play(args: PlayArgs) {
        // Cancelling first stops an older request that is still waiting from starting playback
        // after this newer one.
        playRequestJob?.cancel()
        transportEpisodes = emptyList()
        transportEpisodeOwner = null
        // The origin is set only when the source is "personalGuide". Any other source clears it,
        // so the collector below ignores late channel lists.
        personalOrigin.value = args.takeIf { it.source == "personalGuide" }?.let {
            PersonalGuideOrigin(it.personalPlaylist, it.personalProfile, it.personalCategory)
        }
        personalChannelsJob?.cancel()
        personalOrigin.value?.let { origin ->
            channels = emptyList()
            _ui.value = _ui.value.copy(neighbors = emptyList())
            personalChannelsJob = viewModelScope.launch {
                // Personal guide channels follow the current library scope.
                repo.libraryScope.flatMapLatest { scope -> flow {
                    // When there is no scope or no playlist id, the flow ends without emitting,
                    // and the current channels stay as they are.
                    scope?.playlistId ?: return@flow
                    val next = repo.observePersonalGuideChannels(origin.categoryId).first()
                    // Channels sort by their number in ascending order, and an unnumbered channel
                    // (0) counts as Int.MAX_VALUE, so it sorts last. Ties sort by name, ignoring
                    // case. For example, numbers 2, none and 1 give 1, 2, none. The explicit
                    // comparison avoids the overflow that subtracting MAX_VALUE would cause.
                    emit(next.sortedWith { left, right ->
                        val leftRank = left.number.takeIf { it > 0 } ?: Int.MAX_VALUE
                        val rightRank = right.number.takeIf { it > 0 } ?: Int.MAX_VALUE
                        val rank = if (leftRank == rightRank) 0
                            else if (leftRank < rightRank) -1 else 1
                        if (rank != 0) rank else left.name.compareTo(right.name, ignoreCase = true)
                    })
                } }.collect { channels: List<Channel> ->
                    this@PlayerViewModel.channels = channels
                    val currentOrigin = personalOrigin.value ?: return@collect
                    val current = _ui.value
                    val currentId = current.items.getOrNull(current.index)?.id
                    // This keeps the same channel selected by its id. For example, if that channel
                    // moves from index 0 to index 3, the new index is 3. If it is gone, the old
                    // index is reused.
                    val currentIndex = currentId?.let { id ->
                        channels.indexOfFirst { it.id == id }.takeIf { it >= 0 }
                    } ?: current.index
                    val items = itemsFrom(channels, currentOrigin.playlistId, currentOrigin.profileId, listOf(currentOrigin.categoryId))
                    // The session is reset only when the list size or the selected id changes.
                    // Otherwise only the UI copy is updated.
                    val changed = current.items.size != items.size
                        || current.items.getOrNull(current.index)?.id != items.getOrNull(currentIndex)?.id
                    if (changed) {
                        // The playing state is read before setItems, and the session is stopped
                        // only if nothing was playing before.
                        val keepTransport = session.playing.value
                        session.setItems(items, currentIndex)
                        if (!keepTransport) session.stop()
                    }
                    _ui.value = _ui.value.copy(items = items, index = currentIndex, neighbors = channels)
                }
            }
        }
        // The generation is read when the request arrives, before the coroutine starts. It is then
        // passed to awaitForeground and playAllowed.
        val generation = session.workGeneration
        playRequestJob = viewModelScope.launch {
            // From the personal guide, stop unless the requested channel is still listed.
            if (personalOrigin.value != null) {
                val current = personalChannels()
                // The request's own id is the fallback when it names no channel.
                val id = args.channelId ?: args.id
                if (current.none { it.id == id }) return@launch
            }
            // Requests that skip the catalog lock are not checked against the access policy.
            if (!SavedPlayback.skipsCatalogLock(args.source, args.url)) {
                if (!repo.playbackAllowed(args.id, args.kind, args.channelId)) {
                    // The request ends here and leaves only this message in the UI state.
                    _ui.value = _ui.value.copy(message = "This item is hidden or parentally locked")
                    return@launch
                }
            }
            if (!session.awaitForeground(generation)) return@launch
            playAllowed(args, generation)
        }
    }

    // PlayerViewModel.5
    private suspend fun playAllowed(p: PlayArgs, generation: Long) {
        // One-shot: clear first so the replayed request does not land here again.
        libraryReturn?.let {
            libraryReturn = null
            // The saved request replaces p entirely, and p is dropped.
            play(it)
            return
        }
        val prepareLiveBeforeMetadata = StartupPlayback.prepareLiveBeforeMetadata(p.live, p.url, p.startMs)
        if (prepareLiveBeforeMetadata) {
            queuedNext = null
            _ui.value = _ui.value.copy(
                title = p.title,
                logo = p.logo,
                live = true,
                error = null,
            )
            // Starts from the live edge before any lookups. The skip check near the end avoids
            // starting the same stream twice.
            playInternal(p, 0L)
        }
        // A start time on a channel means catch-up: swap in the timeshift stream when one exists.
        val effectiveArgs = if (p.startMs > 0L && p.channelId != null) {
            val channel = repo.channelById(p.channelId)
            val timeshiftUrl = channel?.let {
                // A zero or negative duration is raised to one minute, for example durationMin 0
                // becomes 1.
                repo.xtreamTimeshiftUrl(it, p.startMs, p.durationMin.coerceAtLeast(1))
            }
            // If no timeshift URL exists, the original args are kept unchanged, including their
            // live flag.
            if (timeshiftUrl.isNullOrBlank()) p else p.copy(url = timeshiftUrl, title = p.title, live = false)
        } else p
        queuedNext = null
        var siblingEpisodes: List<Episode> = emptyList()
        _ui.value = _ui.value.copy(nextUp = null)
        var nextFromEpisodeLookup: Episode? = null
        val isEpisode = effectiveArgs.kind == "EPISODE"
        if (isEpisode) {
            // Lookup failures become null, which leaves the sibling list empty and no up-next
            // episode.
            val ep = runCatching { repo.episodeById(effectiveArgs.id) }.getOrNull()
            if (ep != null) {
                val sibs = runCatching { repo.episodes(ep.seriesId) }.getOrDefault(emptyList())
                nextFromEpisodeLookup = NextEpisode.next(sibs, ep.id)
                // The transport list keeps only episodes from the same playlist and series. The
                // up-next lookup above uses every sibling.
                val ownerSibs = sibs.filter { it.playlistId == ep.playlistId && it.seriesId == ep.seriesId }
                siblingEpisodes = ownerSibs.sortedWith(compareBy<Episode> { it.season }.thenBy { it.episodeNum })
            }
        }
        queuedNext = nextFromEpisodeLookup
        val ch = effectiveArgs.channelId?.let { repo.channelById(it) }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // A resolved channel takes priority over kind. A MOVIE request only counts when the stored
        // item really is a movie.
        primaryMultiMedia = when {
            ch != null -> MultiPaneMedia.live(ch)
            effectiveArgs.kind == "MOVIE" -> repo.vodById(effectiveArgs.id)?.takeIf { it.kind == MediaKind.MOVIE }?.let(MultiPaneMedia::movie)
            effectiveArgs.kind == "EPISODE" -> repo.episodeById(effectiveArgs.id)?.let { episode ->
                repo.vodById(episode.seriesId)?.let { series -> MultiPaneMedia.episode(series, episode) }
            }
            else -> null
        }
        // A failed now/next lookup falls back to an empty NowNext(null, null).
        val nn = ch?.let { try { repo.nowNext(it) } catch (e: Throwable) { null } } ?: NowNext(null, null)
        if (ch != null) {
            channels = try {
                if (personalOrigin.value == null) repo.zapNeighbors(ch) else personalChannels()
            } catch (e: Throwable) {
                 // In personal mode a failure empties the list. Otherwise the previous neighbours
                 // survive.
                 if (personalOrigin.value != null) emptyList() else channels
            }
            try { repo.recordZap(ch) } catch (e: Throwable) {}
            session.attachLiveChannel(ch)
        }
        
        // Now/next is fetched only for the first 40 channels.
        val nowNextByChannelId = try { repo.nowNextBatch(channels.take(40)) } catch (e: Throwable) { emptyMap() }
        
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // An unknown kind makes MediaKind.valueOf throw, which lands in the generic catch and
        // shows the error.
        val prepared = if (effectiveArgs.live) null else try {
            repo.prepareProgressForPlayback(
                effectiveArgs.id,
                MediaKind.valueOf(effectiveArgs.kind),
                effectiveArgs.source == "start",
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancellation is not reported as a progress error.
            throw e
        } catch (e: Exception) {
            _ui.value = _ui.value.copy(error = "Could not prepare playback progress")
            return
        }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(generation)) return
        // Even with the session in the foreground, a newer work generation or a suspended session
        // ends this request.
        if (generation != session.workGeneration || session.isSuspended) return
        val prog = prepared?.saved
        
        // With no saved progress, the position is null and the duration is 0.
        val finalStartMs = VodResume.startMs(prog?.positionMs, prog?.durationMs ?: 0L, effectiveArgs.source == "start")
        primaryProgress = prepared?.let { ProgressBinding(effectiveArgs, it.epoch) }
        transportEpisodes = siblingEpisodes
        transportEpisodeOwner = if (siblingEpisodes.isNotEmpty()) effectiveArgs.id else null
        
        _ui.value = _ui.value.copy(
            title = effectiveArgs.title, logo = effectiveArgs.logo, live = effectiveArgs.live, nowNext = nn,
            error = null, message = null, channel = ch, neighbors = channels, nowById = nowNextByChannelId
        )

        // Startup already began this exact stream from the live edge; don't restart it.
        val skipCommittedStartupPlayback = prepareLiveBeforeMetadata &&
            effectiveArgs.url == p.url && finalStartMs <= 0L
        if (prepared?.reset == true) {
            // Seeks to zero only when the session is already playing this same id and URL. A
            // failing seek is ignored.
            val activePlayback = session.currentId == effectiveArgs.id &&
                session.currentUrl == effectiveArgs.url
            if (activePlayback) runCatching { player.seekTo(0L) }
        }
        // For example, an early live start with an unchanged URL and start 0 is skipped. A swapped
        // timeshift URL restarts playback.
        if (!skipCommittedStartupPlayback) playInternal(effectiveArgs, finalStartMs)
    }

    // PlayerViewModel.6

    private fun playInternal(args: PlayArgs, start: Long = 0L) {
        // Cancels any pending buffer wait from the previous load so it cannot act on the new item.
        bufferJob?.cancel()
        current = args
        // Counts as the same source only when both id and url match and no start offset was asked
        // for; a start above zero always makes sameSource false.
        val sameSource = session.currentId == args.id && session.currentUrl == args.url && start <= 0L
        session.markWatching(args)
        // Already playing the same source: keep the running pipeline and just re-apply state.
        if (!LiveRetune.mustPrepare(sameSource, player.isPlaying)) {
            player.volume = 1f
            player.playWhenReady = true
            playerListener.onTracksChanged(player.currentTracks)
            return
        }
        // Clears the old track lists and tags the track state with the new id and url before
        // loading, so tracks from the previous stream are never shown against this one.
        _ui.value = _ui.value.copy(
            audio = emptyList(),
            text = emptyList(),
            tracksOwner = PlayerTrackOwner(args.id, args.url),
            hasCaptionTrack = false,
        )
        PlaybackHttp.release(player)
        val item = MediaItem.Builder().setUri(args.url).setMediaId(args.id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(args.title).build()).build()
        // C.TIME_UNSET lets the player pick its default start position; a positive start resumes
        // at that millisecond.
        player.setMediaItem(item, if (start > 0L) start else C.TIME_UNSET)
        player.prepare()
        player.volume = 1f
        bufferJob?.cancel()
        // Whether playback waits for buffering depends on live versus on-demand and the start
        // offset; the session owns that decision.
        val holdPlay = VodStartBuffer.holdPlay(args.live, start)
        session.holdForBuffer(holdPlay)
    }

    fun togglePlay() {
        bufferJob?.cancel()
        // Flips the session's stored playing intent, not player.isPlaying, so a toggle during
        // buffering still follows what the user asked for.
        session.setPlayingIntent(!session.wantsPlayback)
    }

    fun setPlaying(playing: Boolean) {
        bufferJob?.cancel()
        session.setPlayingIntent(playing)
    }

    /** The adjacent episode in [direction] of the currently playing one, or null if there is none. */
    fun transportEpisode(direction: Int): PlayArgs? {
        val current = current ?: return null
        // Only non-live episodes qualify, and only when the episode list belongs to the current
        // id.
        if (current.live || current.kind != "EPISODE" || transportEpisodeOwner != current.id) return null
        val id = PlayerControls.adjacent(transportEpisodes.map { it.id }, current.id, direction) ?: return null
        // Returns null when the id matches no episode, matches more than one, or the episode has a
        // blank stream url.
        val episode = transportEpisodes.singleOrNull { it.id == id }
            ?.takeIf { it.streamUrl.isNotBlank() } ?: return null
        return PlayArgs(
            "EPISODE", episode.id, episode.streamUrl, episode.name, episode.still,
            live = false, seriesId = episode.seriesId,
        )
    }

    fun transportAction(index: Int, owned: Boolean = false): TransportAction {
        val current = current ?: return TransportAction.None
        // While the player still holds an older item, for example mid-switch, no transport action
        // is offered.
        if (player.currentMediaItem?.mediaId != current.id) return TransportAction.None
        // Live streams step through the channel list when the current channel is in it.
        val canZap = current.live && channels.size > 1 &&
            channels.any { it.id == (current.channelId ?: current.id) }
        return PlayerControls.action(
            index,
            current.live,
            player.isCurrentMediaItemSeekable && player.duration > 0L,
            canZap || transportEpisode(-1) != null,
            canZap || transportEpisode(1) != null,
            owned,
        )
    }

    fun liveRecordAction(owned: Boolean = false): LiveRecordAction {
        val state = _ui.value
        // Recording is offered only when the args and the UI state both say live, refer to the
        // same channel, and the player has that item loaded.
        val args = current?.takeIf {
            it.live && state.live && it.channelId == state.channel?.id &&
                player.currentMediaItem?.mediaId == it.id
        } ?: return LiveRecordAction.None
        return PlayerControls.recordAction(
            args.live, args.channelId, args.url, args.source,
            recordings.active.value?.channelId, owned,
        )
    }

    fun recordCurrent(context: Context, owned: Boolean = false) {
        val current = current ?: return
        when (liveRecordAction(owned)) {
            LiveRecordAction.Start -> {
                // The generation and media item are captured here so the start check below can
                // tell if anything changed while the request was pending.
                val generation = session.workGeneration
                val source = player.currentMediaItem
                // Uses the current programme title when it is not blank, otherwise the screen
                // title.
                val title = _ui.value.nowNext.now?.title?.takeIf { it.isNotBlank() } ?: _ui.value.title
                val channelId = current.channelId ?: return
                val channelName = _ui.value.channel?.name ?: _ui.value.title
                recordings.requestStart(
                    context,
                    current.url,
                    title,
                    channelId,
                    channelName,
                    _ui.value.nowNext.now?.title ?: "",
                    _ui.value.nowNext.now?.endMs ?: 0L,
                ) {
                    // Only start while the same item is still loaded and in the foreground.
                    this.current === current && player.currentMediaItem === source &&
                        session.workGeneration == generation && !session.isSuspended &&
                        liveRecordAction() == LiveRecordAction.Start
                }
            }
            LiveRecordAction.Stop -> recordings.stop(context)
            LiveRecordAction.Busy ->
                recordings.setMessage("Another channel is recording \u2014 return to that channel to stop it")
            LiveRecordAction.None -> Unit
        }
    }

    fun seek(delta: Long) {
        seekToPosition(player.currentPosition + delta)
    }

    fun seekToPosition(position: Long) {
        val duration = player.duration
        // With a 60000 ms duration, -3000 becomes 0 and 70000 becomes 60000; with an unknown or
        // zero duration, only negative targets are raised to 0.
        val target = if (duration > 0L) position.coerceIn(0L, duration) else position.coerceAtLeast(0L)
        // Any exception from seekTo is caught and the seek is dropped.
        runCatching { player.seekTo(target) }
    }

    fun seekToStart() {
        val args = current?.takeIf { !it.live } ?: return
        val source = player.currentMediaItem?.takeIf { it.mediaId == args.id } ?: return
        val generation = session.workGeneration
        viewModelScope.launch {
            // Checks again inside the coroutine, since the item may have changed before it ran.
            if (current !== args || player.currentMediaItem !== source ||
                generation != session.workGeneration || session.isSuspended
            ) return@launch
            val progress = try {
                repo.prepareProgressForPlayback(args.id, MediaKind.valueOf(args.kind), true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return@launch
            }
            ensureActive()
            // Waits until the session is back in the foreground for this generation; if it returns
            // false, the restart is dropped.
            if (!session.awaitForeground(generation)) return@launch
            // The state is checked once more after suspending, because the user may have switched
            // items while progress was prepared.
            if (current === args && player.currentMediaItem === source &&
                generation == session.workGeneration && !session.isSuspended
            ) {
                // Binds the progress epoch to these args before seeking, so the save that follows
                // is tied to this item.
                primaryProgress = ProgressBinding(args, progress.epoch)
                runCatching { player.seekTo(0L) }
                player.play()
                persistProgress()
            }
        }
    }

    /** Tune [delta] channels away from the current one, wrapping around the channel list. */
    fun zap(delta: Int): PlayArgs? {
        // Falls back to the item id when the args carry no channelId.
        val channelId = current?.channelId ?: current?.id ?: return null
        val index = channels.indexOfFirst { it.id == channelId }
        if (index < 0 || channels.isEmpty()) return null
        // mod keeps the index in range: with five channels, index 0 and delta -1 select index 4,
        // and index 4 with delta 1 selects 0.
        val channel = channels[(index + delta).mod(channels.size)]
        // Playback of the new channel starts here, before the args are returned to the caller.
        playChannel(channel)
        return owned(
            PlayArgs(
                "LIVE", channel.id, channel.streamUrl, channel.name, channel.logo,
                live = true, channelId = channel.id,
            )
        )
    }

    // PlayerViewModel.7
    /**
     * Cancelling the previous job means only the latest zap resolves, e.g. zapping A then B
     * quickly leaves just B's request running.
     */
    fun playChannel(ch: Channel) {
        playRequestJob?.cancel()
        // Read before launching, so the `awaitForeground` check below is tied to the moment of the
        // call rather than when the coroutine resumes.
        val workGeneration = session.workGeneration
        playRequestJob =
            viewModelScope.launch {
                // While a personal guide is open, only its own channels may play.
                if (personalOrigin.value != null && personalChannels().none { it.id == ch.id }) {
                    return@launch
                }
                // A hidden channel only sets the error text; the current playback is left
                // untouched.
                if (!repo.isChannelVisible(ch)) {
                    _ui.value =
                        _ui.value.copy(
                            error = "This category is hidden or parentally locked",
                        )
                    return@launch
                }
                // When this returns false, the request is dropped silently with no error shown.
                if (!session.awaitForeground(workGeneration)) return@launch
                playChannelAllowed(ch)
            }
    }

    /**
     * Runs no checks of its own; callers must already have passed the guards in `playChannel`.
     * `primaryMultiMedia` is set first because the pane sync below copies it into pane 0.
     */
    private fun playChannelAllowed(ch: Channel) {
        primaryMultiMedia = MultiPaneMedia.live(ch)
        val prevCh = _ui.value.channel
        // Prefers the now/next already held in the UI map, falls back to the repository cache, and
        // may be null.
        val known = _ui.value.nowById[ch.id] ?: repo.cachedNowNextOf(ch.id)
        val nn = ZapEpg.nowNext(
            channelId = ch.id,
            cached = known,
            previousId = prevCh?.id,
            previous = _ui.value.nowNext,
        )
        // The UI is updated before playback is requested, so name, logo and now/next show at once
        // and any earlier error or message is cleared.
        _ui.value =
            _ui.value.copy(
                title = ch.name,
                logo = ch.logo,
                live = true,
                error = null,
                message = null,
                channel = ch,
                nowNext = nn,
            )

        playInternal(
            owned(
                PlayArgs(
                    "LIVE",
                    ch.id,
                    ch.streamUrl,
                    ch.name,
                    ch.logo,
                    true,
                    ch.id,
                ),
            ),
        )
        // Keep the multi-view panes in sync with the primary.
        if (_multiChannels.value.isNotEmpty()) {
            // Index 0 exists here because of the `isNotEmpty` check above.
            val chs = _multiChannels.value.toMutableList()
            chs[0] = ch
            _multiChannels.value = chs
            val panes = _multiPanes.value.toMutableList()
            panes[0] = primaryMultiMedia
            _multiPanes.value = panes
            // Re-selects whichever pane had audio before, which need not be pane 0.
            selectMultiPane(multiAudioPane)
        }
        // Record the zap, persist the "I'm watching" position, then refresh the EPG (all best-effort).
        viewModelScope.launch {
            runCatching { repo.recordZap(ch) }
            // While a personal guide is open, the live position is not overwritten.
            if (personalOrigin.value == null) {
                runCatching {
                    settings.rememberLivePosition(
                        ch.playlistId,
                        settings.lastLiveCategory(),
                        ch.id,
                    )
                }
            }
            runCatching { repo.refreshNowNextOne(ch) }
            // Read after the refresh attempt; it stays null if the refresh failed and nothing was
            // cached.
            val fresh = repo.cachedNowNextOf(ch.id)
            // Only update the info panel if the user is still on this channel.
            if (_ui.value.channel?.id == ch.id) {
                val byId = _ui.value.nowById.toMutableMap()
                // A null result keeps whatever entry the map already had.
                if (fresh != null) byId[ch.id] = fresh

                // The previous channel's now/next is passed as empty so its data is not carried
                // over into the new channel.
                val activeNow =
                    ZapEpg.nowNext(
                        channelId = ch.id,
                        cached = fresh,
                        previousId = prevCh?.id,
                        previous = NowNext(null, null),
                    )

                _ui.value =
                    _ui.value.copy(
                        nowNext = activeNow,
                        nowById = byId,
                    )
            }
        }
    }

    // ── Resume ─────────────────────────────────────────────────────────────────

    fun rememberWatching() {
        // Does nothing when no channel is open; the personal-guide check runs inside the
        // coroutine, so it sees the value at run time.
        val ch = _ui.value.channel ?: return
        viewModelScope.launch {
            if (personalOrigin.value != null) return@launch
            runCatching {
                settings.rememberLivePosition(
                    ch.playlistId,
                    settings.lastLiveCategory(),
                    ch.id,
                )
            }
        }
    }

    /** Row focus preview only: cancels any pending preview and starts no playback. */
    fun previewZap(ch: Channel) {
        previewZapJob?.cancel()
    }

    // ── Multi View ────────────────────────────────────────────────────────────

    /** Play [ch] on the first auxiliary multi-view pane. */
    fun playOnAux(ch: Channel) {
        // The Boolean result of `playMultiPane` is discarded here.
        playMultiPane(1, ch)
    }

    /** Play [ch] in the given multi-view pane and select that pane. */
    fun playMultiPane(pane: Int, ch: Channel): Boolean {
        // Returns false while multi-view is not active.
        val context = multiContext.value ?: return false
        if (personalOrigin.value != null && channels.none { it.id == ch.id }) return false
        // The pane must already exist in `_multiChannels`; this call never adds panes.
        if (pane !in _multiChannels.value.indices) return false
        if (!MultiView.channelAllowed(ch, context.playlistId, context.hidden, context.pinOn)) {
            return false
        }
        // The pane's pending buffering job and error are cleared before any switch.
        multiBufferJobs.remove(pane)?.cancel()
        _multiErrors.value -= pane
        // Pane 0 goes through the full `playChannel` path, whose checks run asynchronously, so
        // `true` here only means the request was dispatched.
        if (pane == 0) {
            persistProgress()
            playChannel(ch)
        } else {
            // Pane n uses `extraPlayers[n - 1]`, e.g. pane 2 → index 1.
            val player = extraPlayers.getOrNull(pane - 1) ?: return false
            persistMultiProgress(pane)
            _multiPanes.value = _multiPanes.value.toMutableList().also {
                it[pane] = MultiPaneMedia.live(ch)
            }
            val current = player.currentMediaItem
            // The stream is reloaded only for a different media id or an idle player, so picking
            // the channel already playing keeps it running.
            if (current?.mediaId != ch.id || player.playbackState == Player.STATE_IDLE) {
                PlaybackHttp.release(player)
                player.setMediaItem(MediaItem.Builder().setUri(ch.streamUrl).setMediaId(ch.id).build())
                player.prepare()
                player.playWhenReady = true
                auxiliaryRecovery[player]?.setPlayingIntent(true)
            }
            _multiChannels.value = _multiChannels.value.toMutableList().also { it[pane] = ch }
            _multiPanes.value = _multiPanes.value.toMutableList().also {
                it[pane] = MultiPaneMedia.live(ch)
            }
        }
        // Runs for both branches; for pane 0 the coroutine in `playChannel` has not finished yet.
        selectMultiPane(pane)
        return true
    }


    // PlayerViewModel.8
    /** Starts or resizes Multi-View with up to [total] screens; returns the number of panes shown. */
    fun startMulti(total: Int, recording: Boolean = false): Int {
        val multi = multiContext.value ?: return 0
        // Takes the existing first pane if there is one, then the primary media, then the
        // session's live channel.
        val media = _multiPanes.value.firstOrNull() ?: primaryMultiMedia ?: _ui.value.channel?.let(MultiPaneMedia::live) ?: return 0
        if (media.playlistId != multi.playlistId || media.categoryId in multi.hidden) return 0
        media.channel?.let { if (!MultiView.channelAllowed(it, multi.playlistId, multi.hidden, multi.pinOn)) return 0 }
        if (!media.args.live) {
            val categories = allMultiVodCategories.value ?: return 0
            if (multi.pinOn && (media.restricted || categories.any { it.id == media.categoryId && looksAdult(it.name, null) })) return 0
        }
        // One line is kept free while recording, but never fewer than one output: with 3 lines and
        // a recording running, 2 outputs remain.
        val outputs = (lineCount.value - if (recording || recordings.isRecording) 1 else 0).coerceAtLeast(1)
        val count = LineBudget.clampScreens(total, outputs)
        val extras = MultiView.extraCount(count)
        // A single screen needs no auxiliary players, so any existing ones are released.
        if (extras <= 0) { releaseAux(restoreAudio = true); return 0 }
        val beforePanes = _multiPanes.value
        val previousExtras = extraPlayers
        // A remembered layout is restored only when Multi-View starts from nothing and there is no
        // personal origin. Its panes must pass the same playlist, hidden-category and PIN checks,
        // and a VOD pane counts as not allowed while categories are unknown.
        val remembered = if (beforePanes.isEmpty() && personalOrigin.value == null) multiMemory.restore(media, count) { pane ->
            pane.playlistId == multi.playlistId && pane.categoryId !in multi.hidden &&
                pane.channel?.let { MultiView.channelAllowed(it, multi.playlistId, multi.hidden, multi.pinOn) }
                    ?: allMultiVodCategories.value?.let { categories ->
                        !multi.pinOn || (!pane.restricted && categories.none { it.id == pane.categoryId && looksAdult(it.name, null) })
                    } ?: false
        } else null
        val allNeighbors = _ui.value.neighbors.filter {
            it.id != media.args.id && MultiView.channelAllowed(it, multi.playlistId, multi.hidden, multi.pinOn)
        }.distinctBy { it.id }
        val players = ArrayList<ExoPlayer>()
        // Holds only the players built in this call, so a failure releases these and leaves the
        // reused ones alone.
        val created = ArrayList<ExoPlayer>()
        val nextPanes = mutableListOf<MultiPaneMedia?>(media)
        try {
        repeat(extras) { index ->
            val reused = previousExtras.getOrNull(index)
            if (reused != null) {
                // a reused player keeps the pane it already shows
                players += reused
                nextPanes += beforePanes.getOrNull(index + 1)
                return@repeat
            }
            // Reads the pane's current media on each call, so a pane replaced later changes the
            // answer; an empty pane counts as live.
            val live = { _multiPanes.value.getOrNull(index + 1)?.args?.live ?: true }
            val player = buildPlayer(getApplication<Application>()) { live() }
            players += player
            created += player
            player.volume = 0f
            // Recovery acts only while this player still sits in its slot and the session is not
            // suspended; its notices set or clear the error text for pane index + 1.
            auxiliaryRecovery[player] = StreamRecovery(player, viewModelScope, live, {
                extraPlayers.getOrNull(index) === player && !session.isSuspended
            }, { notice ->
                _multiErrors.value = when (notice) {
                    PlaybackNotice.None -> _multiErrors.value - (index + 1)
                    PlaybackNotice.Unavailable -> _multiErrors.value + ((index + 1) to "Stream unavailable · OK Choose another")
                    else -> _multiErrors.value + ((index + 1) to "Reconnecting…")
                }
            })
            val rememberedPane = remembered?.panes?.getOrNull(index + 1)
            // A remembered layout wins even where its pane is empty. Without one, neighbors fill
            // the slots in order, so with neighbors A, B and C and two extras, panes 1 and 2 get A
            // and B.
            val paneMedia = if (remembered != null) rememberedPane?.media else allNeighbors.getOrNull(index)?.let(MultiPaneMedia::live)
            nextPanes += paneMedia
            val pane = index + 1
            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Ignores READY from a player that has since been replaced or trimmed.
                    if (state == Player.STATE_READY && extraPlayers.getOrNull(index) === player) {
                        val live = _multiPanes.value.getOrNull(pane)?.args?.live ?: true
                        if (VodRecoveryRules.clearAuxReady(live, auxiliaryRecovery[player]?.recovering == true, player.isPlaying)) {
                            _multiErrors.value = _multiErrors.value - pane
                        }
                    }
                }
                override fun onPlayerError(error: PlaybackException) = Unit
            })
            // A slot with no media keeps its idle player, so pane indices stay aligned.
            paneMedia ?: return@repeat
            if (!paneMedia.args.live) auxiliaryProgress[player] = ProgressBinding(paneMedia.args, repo.progressEpoch(paneMedia.args.id))
            val position = rememberedPane?.positionMs ?: 0L
            val item = MediaItem.Builder().setUri(paneMedia.args.url).setMediaId(paneMedia.args.id).build()
            // TIME_UNSET lets the player start at its default position when no position was
            // remembered.
            player.setMediaItem(item, if (position > 0L) position else C.TIME_UNSET)
            player.prepare()
            // a remembered pane that was paused stays paused; otherwise playback may wait for buffering
            val exactPause = rememberedPane != null && !rememberedPane.playing
            val hold = !exactPause && VodStartBuffer.holdPlay(paneMedia.args.live, position)
            if (exactPause) auxiliaryRecovery[player]?.setPlayingIntent(false)
            else auxiliaryRecovery[player]?.holdForBuffer(hold)
        }
        } catch (exception: Exception) {
            // New players always follow the reused ones, so the new player at newIndex shows pane
            // previousExtras.size + newIndex + 1. The published state is untouched, and the old
            // pane count is returned.
            created.forEachIndexed { newIndex, player ->
                multiBufferJobs.remove(newIndex + previousExtras.size + 1)?.cancel()
                auxiliaryProgress.remove(player)
                auxiliaryRecovery.remove(player)?.close()
                runCatching { player.release() }
            }
            return beforePanes.size
        }
        // Saves progress before the binding is removed, then cancels, closes and releases each
        // player beyond the new count.
        extraPlayers.indices.filter { it >= extras }.forEach { index ->
            val pane = index + 1
            persistMultiProgress(pane)
            auxiliaryProgress.remove(extraPlayers[index])
            multiBufferJobs.remove(pane)?.cancel()
            auxiliaryRecovery.remove(extraPlayers[index])?.close()
            runCatching { extraPlayers[index].release() }
        }
        multiGeneration++
        extraPlayers = players
        _multiPanes.value = nextPanes
        // Keeps the remembered or current order, made to fit the new pane count.
        _multiOrder.value = MultiView.paneOrder(remembered?.order ?: _multiOrder.value, nextPanes.size)
        // Drops resize entries for panes that no longer exist.
        _multiResize.value = (remembered?.resize ?: _multiResize.value).filterKeys { it < nextPanes.size }
        _multiChannels.value = nextPanes.map { it?.channel }
        _multiErrors.value = _multiErrors.value.filterKeys { it < count }
        _ui.value = _ui.value.copy(multiPrompt = null)
        recordings.setMultiViewScreens(_multiChannels.value.size)
        // Audio always returns to the session player after a rebuild.
        selectMultiPane(0)
        return _multiChannels.value.size
    }

    /** Makes pane [pane] the audible one (0 = session player, others = auxiliary players). */
    fun selectMultiPane(pane: Int) {
        // An index outside the current panes is ignored.
        if (pane !in _multiChannels.value.indices) return
        multiAudioPane = pane
        // All auxiliaries are muted first, so at most one pane is ever audible.
        extraPlayers.forEach { it.volume = 0f }
        session.setMuted(pane != 0)          // the session player is heard only when pane 0 is selected
        if (pane > 0) extraPlayers.getOrNull(pane - 1)?.volume = 1f
    }

    /** Returns the first auxiliary player, starting a two-screen Multi-View if there is none yet. */
    fun ensureAux(): ExoPlayer? {
        if (extraPlayers.isNotEmpty()) return extraPlayers.first()
        // startMulti can refuse and leave no auxiliary players, so this may return null.
        startMulti(2)
        return extraPlayers.firstOrNull()
    }


    // PlayerViewModel.9
    fun releaseAux(restoreAudio: Boolean) {
        val empty = _multiChannels.value.isEmpty()
        // Capture the layout BEFORE the panes and orders are torn down, so "restore last watched"
        // brings back what was on screen, sizes and the "large" slot included.
        if (!empty) {
            // Snapshots each pane's media, its position clamped to at least 0 (0 when the pane has
            // no player) and a recovery intent. Pane 0 takes its intent from the session; other
            // panes use their StreamRecovery, or null if they have none.
            multiMemory.remember(
                _multiPanes.value.mapIndexed { index, media ->
                    val mediaPlayer = multiPlayer(index)
                    MultiRememberedPane(
                        media = media,
                        positionMs = mediaPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L,
                        playing = VodRecoveryRules.intent(
                            if (index == 0) session.wantsPlayback
                            else mediaPlayer?.let { auxiliaryRecovery[it]?.wantsPlayback },
                            mediaPlayer?.playWhenReady,
                        ),
                    )
                },
                _multiOrder.value,
                _multiResize.value,
            )
        }
        // Bumped before any teardown so that a restartMultiPane coroutine still in flight fails
        // its generation check.
        multiGeneration++
        extraPlayers.indices.forEach { persistMultiProgress(it + 1) }
        // Buffer watches are cancelled before their players are released, so none of them can act
        // on a dead player.
        multiBufferJobs.values.forEach { it.cancel() }
        multiBufferJobs.clear()
        // runCatching lets one failed release still leave the remaining mirrors to be released and
        // unmapped.
        extraPlayers.forEach { mirror ->
            auxiliaryProgress.remove(mirror)
            // The recovery is closed as well as removed, so it stops driving a player that is
            // about to be released.
            auxiliaryRecovery.remove(mirror)?.close()
            runCatching { mirror.release() }
        }
        // Drop the suspended mirrors so released players are not retained.
        suspendedAux.clear()
        extraPlayers = emptyList()
        _multiPanes.value = emptyList()
        _multiOrder.value = emptyList()
        _multiResize.value = emptyMap()
        _multiErrors.value = emptyMap()
        _multiChannels.value = emptyList()
        recordings.setMultiViewScreens(0)
        multiAudioPane = 0
        // Give the principal stream back its audio when leaving multi-view.
        if (!empty && restoreAudio) {
            // Unmutes only when a multi-view actually existed and the caller asked for it.
            session.setMuted(false)
        }
    }

    /**
     * Steps a live pane to a neighbouring channel allowed in the current multi-view context,
     * wrapping around the list. VoD panes are left alone.
     */
    fun zapPane(delta: Int, pane: Int) {
        // VoD panes have args with live == false; panes with null args fall through to the channel
        // checks.
        if (_multiPanes.value.getOrNull(pane)?.let { it.args != null && !it.args.live } == true) return
        if (pane < 0 || pane >= _multiChannels.value.size) return
        val ctx = multiContext.value ?: return
        val ui = _ui.value
        val zappable = ui.neighbors.filter {
            MultiView.channelAllowed(it, ctx.playlistId, ctx.hidden, ctx.pinOn)
        }
        if (zappable.isEmpty()) return
        val currentId = _multiChannels.value.getOrNull(pane)?.id
        // If the current channel is not in the filtered list, index becomes 0. With 5 zappable
        // channels, delta -1 from index 0 gives floorMod(-1, 5) = 4, wrapping to the last channel.
        val index = zappable.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        playMultiPane(pane, zappable[Math.floorMod(index + delta, zappable.size)])
    }

    /**
     * Pane 1 maps to extraPlayers[0]; any index outside the range gives null.
     */
    fun multiPlayer(pane: Int): ExoPlayer? =
        if (pane == 0) player else extraPlayers.getOrNull(pane - 1)

    /** Promote a watching tile to the large slot (reorder only). */
    fun moveMultiToLarge(pane: Int) {
        _multiOrder.value = MultiView.moveToLarge(_multiOrder.value, pane)
    }

    /** Cycle a pane's resize mode. The playing player is untouched. */
    fun cycleMultiAspect(pane: Int) {
        if (pane !in _multiPanes.value.indices) return
        // Adding the pair replaces any earlier mode stored for this pane.
        _multiResize.value = _multiResize.value +
            (pane to PlayerAspect.nextResize(MultiView.resizeFor(_multiResize.value, pane)))
    }

    /** Set a pane's desired-to-play state and let its recovery drive playback. */
    fun setMultiPlaying(pane: Int, playing: Boolean) {
        // Cancel the pending buffer watch for this pane so a stall-then-resume cannot act on it.
        multiBufferJobs.remove(pane)?.cancel()
        // Pane 0's intent goes through the session. Other panes go through their StreamRecovery
        // and are silently ignored if they have none.
        if (pane == 0) bufferJob?.cancel()
        if (pane == 0) session.setPlayingIntent(playing)
        else multiPlayer(pane)?.let(auxiliaryRecovery::get)?.setPlayingIntent(playing)
    }

    fun toggleMultiPlayback(pane: Int) {
        val player = multiPlayer(pane) ?: return
        val playing = if (pane == 0) session.wantsPlayback
        else auxiliaryRecovery[player]?.wantsPlayback ?: player.playWhenReady
        setMultiPlaying(pane, !playing)
    }

    /**
     * Return a VoD pane to the first frame. The pane must still hold the same player, media item
     * and generation before the player is allowed to seek.
     */
    fun restartMultiPane(pane: Int) {
        // Live panes return here. Pane 0 is handed to seekToStart rather than the mirror path
        // below.
        val media = _multiPanes.value.getOrNull(pane)?.takeUnless { it.args.live } ?: return
        if (pane == 0) return seekToStart()
        val target = multiPlayer(pane) ?: return
        val source = target.currentMediaItem ?: return
        // Stops if the player has already moved on to different media than the pane records.
        if (source.mediaId != media.args.id) return

        val generation = multiGeneration
        val workGeneration = session.workGeneration
        viewModelScope.launch {
            // Identity checks (===) catch a pane, player or item that was replaced by an
            // equal-looking one. The two generations catch a multi-view teardown or new session
            // work.
            fun live(): Boolean =
                multiPlayer(pane) === target &&
                    _multiPanes.value.getOrNull(pane) === media &&
                    target.currentMediaItem === source &&
                    generation == multiGeneration &&
                    workGeneration == session.workGeneration &&
                    !session.isSuspended
            if (!live()) return@launch
            val progress = try {
                repo.prepareProgressForPlayback(
                    media.args.id,
                    MediaKind.valueOf(media.args.kind),
                    true,
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation still propagates; any other
                // failure drops the restart silently.
                throw error
            } catch (_: Exception) {
                return@launch
            }
            coroutineContext.ensureActive()
            // Waits until the session is in the foreground, then checks liveness again because the
            // pane may have changed while it waited.
            if (!session.awaitForeground(workGeneration) || !live()) return@launch
            // Bind the pane's progress tracking before seeking.
            auxiliaryProgress[target] = ProgressBinding(media.args, progress.epoch)
            target.seekTo(0L)
            // Resuming goes through setMultiPlaying, so any buffer watch still pending for the
            // pane is cancelled first.
            setMultiPlaying(pane, true)
        }
    }


    // PlayerViewModel.10
    /**
     * Returns false on any rejection and true only after the pane is loaded and selected.
     */
    suspend fun playMultiVod(pane: Int, item: VodItem, episode: Episode?): Boolean {
        if (pane < 0 || pane >= _multiPanes.value.size || !vodPermitted(item)) return false
        val workGeneration = session.workGeneration
        val generation = multiGeneration
        val paneId = _multiPanes.value[pane]?.args?.id
        // A movie needs a non-blank URL. Anything else must be a series episode whose seriesId and
        // playlistId match the item; for example, episode.seriesId "s1" with item.id "s2" is
        // rejected.
        val media = if (item.kind == MediaKind.MOVIE && item.streamUrl.isNotBlank()) {
            MultiPaneMedia.movie(item)
        } else {
            if (item.kind != MediaKind.SERIES || episode == null ||
                episode.seriesId != item.id ||
                episode.playlistId != item.playlistId ||
                episode.streamUrl.isBlank()
            ) return false
            // When the pin is on, the episode's own name and plot are screened as well as the
            // item.
            if (multiPinOn.value && looksAdult(episode.name, episode.plot)) return false
            MultiPaneMedia.episode(item, episode)
        }
        val player = multiPlayer(pane) ?: return false
        // Captured so that replacement of the media item can later be detected by identity.
        val mediaItem = player.currentMediaItem
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(workGeneration)) return false
        if (generation != multiGeneration || !vodPermitted(item) || pane < 0 || pane >= _multiPanes.value.size) {
            return false
        }
        // The id snapshot taken before suspending detects a pane whose content was swapped
        // meanwhile.
        if (_multiPanes.value[pane]?.args?.id != paneId) return false
        val progress = try {
            repo.prepareProgressForPlayback(media.args.id, MediaKind.valueOf(media.args.kind), false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return false
        }
        currentCoroutineContext().ensureActive()
        if (!session.awaitForeground(workGeneration)) return false
        // The pane may have been changed or torn down while suspended.
        if (generation != multiGeneration || workGeneration != session.workGeneration || session.isSuspended ||
            !vodPermitted(item) || multiPlayer(pane) !== player || player.currentMediaItem !== mediaItem
        ) return false
        if (_multiPanes.value.getOrNull(pane)?.args?.id != paneId) return false

        // With no saved progress, the duration defaults to 0 and the position to null.
        val start = VodResume.startMs(progress.saved?.positionMs, progress.saved?.durationMs ?: 0L)
        // A pending buffer job for this pane is cancelled before new media is loaded into it.
        multiBufferJobs.remove(pane)?.cancel()
        _multiErrors.value = _multiErrors.value - pane
        if (pane == 0) {
            persistProgress()
            primaryProgress = ProgressBinding(media.args, progress.epoch)
            // Seeking to 0 is needed only when the session is already on the same id and URL;
            // otherwise the new load sets the position.
            if (progress.reset &&
                session.currentId == media.args.id &&
                session.currentUrl == media.args.url
            ) {
                runCatching { player.seekTo(0L) }
            }
            applyMultiPrimary(media, start)
        } else {
            // The outgoing media's progress is saved before its binding is replaced.
            persistMultiProgress(pane)
            auxiliaryProgress[player] = ProgressBinding(media.args, progress.epoch)
            _multiPanes.value = _multiPanes.value.toMutableList().also { it[pane] = media }
            // A null channel marks the pane as VOD, which expandMultiPane uses to choose between
            // playChannel and applyMultiPrimary.
            _multiChannels.value = _multiChannels.value.toMutableList().also { it[pane] = null }
            PlaybackHttp.release(player)
            // C.TIME_UNSET lets the player use its default start position when there is nothing to
            // resume.
            player.setMediaItem(
                MediaItem.Builder().setUri(media.args.url).setMediaId(media.args.id).build(),
                if (start > 0L) start else C.TIME_UNSET,
            )
            player.prepare()
            val holdPlay = VodStartBuffer.holdPlay(false, start)
            auxiliaryRecovery[player]?.holdForBuffer(holdPlay)
        }
        selectMultiPane(pane)
        return true
    }

    /**
     * Clears queuedNext and rewrites the UI state as a non-live title before handing off to
     * playInternal.
     */
    private fun applyMultiPrimary(media: MultiPaneMedia, start: Long) {
        primaryMultiMedia = media
        queuedNext = null
        _ui.value = _ui.value.copy(
            title = media.args.title,
            logo = media.args.logo,
            live = false,
            nowNext = NowNext(null, null),
            error = null,
            position = start,
            duration = 0L,
            personalGuideName = null,
            sportsHeader = null,
        )
        // Setting index 0 on an empty list would throw, so pane bookkeeping is updated only while
        // a multi layout exists.
        if (_multiPanes.value.isNotEmpty()) {
            _multiPanes.value = _multiPanes.value.toMutableList().also { it[0] = media }
            _multiChannels.value = _multiChannels.value.toMutableList().also { it[0] = null }
        }
        playInternal(media.args, start)
    }

    /**
     * Position and binding are read before releaseAux runs, so they reflect the pane as it was
     * playing.
     */
    fun expandMultiPane(pane: Int): Boolean {
        val media = _multiPanes.value.getOrNull(pane) ?: return false
        val position = multiPlayer(pane)?.currentPosition?.coerceAtLeast(0L) ?: 0L
        val binding = if (pane == 0) primaryProgress else multiPlayer(pane)?.let { auxiliaryProgress[it] }
        if (pane != 0) persistProgress()
        releaseAux(restoreAudio = true)
        // Expanding pane 0 only releases the auxiliary players and leaves the primary untouched.
        if (pane != 0) {
            // An auxiliary binding carries over only if it still describes the same media args.
            primaryProgress = if (binding != null && binding.args == media.args) binding else null
            val channel = media.channel
            if (channel != null) playChannel(channel) else applyMultiPrimary(media, position)
        }
        return true
    }

    private fun persistMultiProgress(pane: Int) {
        // Live panes and pane 0 (which has no extraPlayers entry at index -1) are skipped.
        val media = _multiPanes.value.getOrNull(pane)?.takeUnless { it.args.live } ?: return
        val player = extraPlayers.getOrNull(pane - 1) ?: return
        val binding = auxiliaryProgress[player]?.takeIf { it.args == media.args } ?: return
        // Saving only when the player's media id matches prevents writing a position under the
        // wrong item.
        if (player.currentMediaItem?.mediaId != media.args.id) return
        val epoch = binding.epoch
        val pos = player.currentPosition
        val dur = player.duration
        // A non-positive duration means the length is not known yet, so nothing is saved.
        if (dur <= 0L) return
        // NonCancellable detaches the save from viewModelScope, so the save still runs when the
        // scope is cancelled. runCatching discards any failure.
        viewModelScope.launch(NonCancellable) {
            runCatching {
                repo.saveProgress(
                    media.args.id, MediaKind.valueOf(media.args.kind), pos, dur,
                    media.args.title, media.args.logo, media.args.url, epoch,
                )
            }
        }
    }

    fun setGuideCategory(id: String?) {
        // A null id selects the all-categories view.
        guideCategory.value = id ?: "ALL"
    }

    suspend fun search(q: String): QRepository.SearchBundle = repo.search(q)

    suspend fun isFav(id: String): Boolean {
        val categoryId = personalOrigin.value?.categoryId
        // Inside a personal guide opened from a FAVCAT: category, membership is checked with
        // isIndividualFavourite instead of isFavourite.
        if (categoryId != null && categoryId.startsWith("FAVCAT:")) {
            return repo.isIndividualFavourite(id)
        }
        return repo.isFavourite(id)
    }

    /**
     * Returns whatever setFavourite reports.
     */
    suspend fun setFav(id: String, kind: MediaKind, wanted: Boolean): Boolean =
        repo.setFavourite(id, kind, wanted)

    // PlayerViewModel.11
    fun rememberSearch(q: String) { viewModelScope.launch { repo.recordSearch(q) } }

    /**
     * Cycles FIT to FILL to ZOOM and back, and returns the matching resize mode for the view; for
     * example, FILL becomes ZOOM and returns RESIZE_MODE_ZOOM.
     */
    fun cycleAspect(): Int {
        val next = when (_ui.value.aspect) {
            AspectMode.FIT -> AspectMode.FILL
            AspectMode.FILL -> AspectMode.ZOOM
            AspectMode.ZOOM -> AspectMode.FIT
        }
        _ui.value = _ui.value.copy(aspect = next)
        return when (next) {
            AspectMode.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            AspectMode.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            AspectMode.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }
    }

    // ── Track selection ────────────────────────────────────────────────────────

    /** @param choice groupIndex/trackIndex, type per C.TRACK_TYPE_*.  Negative trackIndex turns text off. */
    fun selectTrack(choice: TrackChoice, type: Int) {
        // Only text tracks can be switched off this way: the text type is disabled and its
        // overrides are cleared.
        if (type == C.TRACK_TYPE_TEXT && choice.trackIndex < 0) {
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                .clearOverridesOfType(C.TRACK_TYPE_TEXT).build()
            return
        }
        val groups = player.currentTracks.groups
        // A group index from an out-of-date track list is ignored without any change.
        if (choice.groupIndex !in groups.indices) return
        val g = groups[choice.groupIndex]
        // Re-enables the type in case it was disabled, and replaces any existing override of that
        // type with the chosen track.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(type, false)
            .setOverrideForType(
                TrackSelectionOverride(g.mediaTrackGroup, choice.trackIndex)
            )
            .build()
        // Only a non-blank language of a chosen audio track is stored as the preference.
        if (type == C.TRACK_TYPE_AUDIO) {
            g.getTrackFormat(choice.trackIndex).language
                ?.takeIf { it.isNotBlank() }?.let { viewModelScope.launch { settings.setAudioLang(it) } }
        }
    }

    fun applyPreferredAudio() {
        viewModelScope.launch {
            val pref = settings.audioLang()
            if (pref.isBlank()) return@launch
            // Restore audio preference once tracks exist.
            val groups = player.currentTracks.groups
            // Reads the tracks when the coroutine runs. The first audio track whose language
            // equals the preference exactly is selected, which stores the preference again; if no
            // tracks exist yet, nothing changes.
            groups.forEachIndexed { i, g ->
                if (g.type == C.TRACK_TYPE_AUDIO) {
                    for (ti in 0 until g.length) {
                        if (g.getTrackFormat(ti).language == pref) {
                            selectTrack(TrackChoice(i, ti, pref, true), C.TRACK_TYPE_AUDIO)
                            return@launch
                        }
                    }
                }
            }
        }
    }

    // ── Sleep timer ────────────────────────────────────────────────────────────

    private var sleepJob: Job? = null
    fun startSleep(minutes: Int) {
        sleepJob?.cancel()
        // A zero or negative value cancels the timer and clears sleepEnd.
        if (minutes <= 0) { _ui.value = _ui.value.copy(sleepEnd = null); return }
        _ui.value = _ui.value.copy(sleepEnd = System.currentTimeMillis() + minutes * 60_000L)
        sleepJob = viewModelScope.launch {
            // For example, 30 minutes waits 1,800,000 ms; the Long factor keeps the product in
            // Long.
            delay(minutes * 60_000L)
            setPlaying(false)
            _ui.value = _ui.value.copy(sleepEnd = null)
        }
    }

    // ── Progress autosave ──────────────────────────────────────────────────────

    fun persistProgress() {
        // Nothing is saved without current args, and live items are never saved.
        val args = current ?: return
        if (args.live) return
        // Never persist an item that isn't what's playing now.
        if (player.currentMediaItem?.mediaId != args.id) return
        // Use the epoch bound to this media item.
        val epoch = primaryProgress
            ?.takeIf { it.args == args }
            ?.epoch
            ?: return
        // Falls back to the duration in the UI state when the player reports zero or an unset
        // (negative) duration.
        val dur = player.duration.takeIf { it > 0 } ?: _ui.value.duration
        val pos = when {
            // At the end of playback the full duration is saved as the position, so a 3,600,000 ms
            // item is stored as 3,600,000 of 3,600,000.
            player.playbackState == Player.STATE_ENDED && dur > 0 -> dur
            else -> player.currentPosition
        }
        if (pos <= 0 && dur <= 0) return
        // NonCancellable detaches the save from viewModelScope's job, so it still runs when that
        // scope is cancelled, as it can be during onCleared.
        viewModelScope.launch(NonCancellable) {
            // An unrecognized kind string is saved as MOVIE.
            val kind = runCatching { MediaKind.valueOf(args.kind) }.getOrDefault(MediaKind.MOVIE)
            runCatching { repo.saveProgress(args.id, kind, pos, dur, args.title, args.logo, args.url, epoch) }
        }
    }

    // ── Next episode ───────────────────────────────────────────────────────────

    fun dismissNext() { _ui.value = _ui.value.copy(nextUp = null); queuedNext = null }
    /**
     * Turns the shown prompt into episode PlayArgs and clears both the prompt and the queued
     * episode, so a second call returns null.
     */
    fun consumeNext(): PlayArgs? {
        val n = _ui.value.nextUp ?: return null
        _ui.value = _ui.value.copy(nextUp = null); queuedNext = null
        return PlayArgs("EPISODE", n.id, n.url, n.title, n.artwork,
            live = false, seriesId = n.seriesId)
    }
    /**
     * Set to null by dismissNext and consumeNext.
     */
    private var queuedNext: Episode? = null
    /**
     * No prompt is shown while the session is recovering, while multi-pane media is active,
     * without a queued episode, or while a prompt is already visible. Setting force skips the
     * NextEpisode.shouldPrompt position check.
     */
    private fun offerNext(force: Boolean) {
        if (session.isRecovering) return
        if (_multiPanes.value.isNotEmpty()) return
        val n = queuedNext ?: return
        if (_ui.value.nextUp != null) return
        if (force || NextEpisode.shouldPrompt(player.currentPosition, player.duration)) {
            _ui.value = _ui.value.copy(nextUp = NextEpisode.toUp(n))
        }
    }

    override fun onCleared() {
        session.removeAppVisibilityListener(appVisibilityListener)
        // Runs before releaseAux and before the player listener is removed, so the current media
        // item and position can still be read.
        persistProgress()
        progressJob?.cancel(); bufferJob?.cancel(); sleepJob?.cancel()
        runCatching { player.removeListener(playerListener) }
        releaseAux(restoreAudio = false)
        super.onCleared()
    }

    /**
     * Lists every track of the given type. The group index counts all groups, so selectTrack can
     * index currentTracks.groups with it. The label falls back to the language and then to a
     * 1-based name, for example "Track 2" for an unnamed second track.
     */
    private fun tracksOf(tracks: Tracks, type: Int): List<TrackChoice> {
        val out = mutableListOf<TrackChoice>()
        tracks.groups.forEachIndexed { gi, g ->
            if (g.type != type) return@forEachIndexed
            for (ti in 0 until g.length) {
                val f = g.getTrackFormat(ti)
                out += TrackChoice(gi, ti, f.label ?: f.language ?: "Track ${ti + 1}",
                    g.isTrackSelected(ti))
            }
        }
        return out
    }

    /**
     * Enables decoder fallback and turns off extension renderers. liveAtStall is passed to
     * ChannelLoadControl and returns true by default.
     */
    private fun buildPlayer(ctx: Context,
                            liveAtStall: () -> Boolean = { true }): ExoPlayer {
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        val sources = OwnedMediaSourceFactory(ctx, http)
        return ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(sources)
            .setLoadControl(ChannelLoadControl(isLive = liveAtStall))
            .build().also {
                it.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
                // Registers the built player together with the source factory it was given.
                PlaybackHttp.register(it, sources)
            }
    }

    /**
     * Ties an epoch to the args it was made for; persistProgress uses the epoch only when these
     * args equal the current args under data-class equality.
     */
    private data class ProgressBinding(val args: PlayArgs, val epoch: Long)

}

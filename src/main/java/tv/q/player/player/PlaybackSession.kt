/*
 * Owns one ExoPlayer and mirrors its state into the PreviewUi StateFlow that observers read. Three
 * kinds of calls move the player between states: play, playChannel and focusPreview start media,
 * markWatching and enterWatching make it audible, and the leave, stop and pause calls end or quiet
 * playback. Starts funnel through playInternal, which asks LivePlayerPolicy whether to reload, and
 * the player listener writes buffering, playing and notice changes back into the flow. A
 * StreamRecovery is built with every new player; this class feeds it source changes, playing
 * intent and buffer holds, and it reports notices and URIs back. Leaving the app snapshots item,
 * position, intent and volume into ForegroundResume, and entering restores them. workGeneration
 * and the foreground flow let coroutines detect that their work went stale.
 */
package tv.q.player.player

import android.app.Application
import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.LivePlayerPolicy
import tv.q.player.ui.nav.PlayArgs
import tv.q.player.ui.player.PlaybackNotice
import tv.q.player.ui.player.PlaybackNotices
import tv.q.player.ui.player.VodStartBuffer

/**
 * The process-wide playback owner.
 *
 * One shared ExoPlayer serves live previews, watching and VOD playback. The player is recreated
 * lazily after [stopAndRelease].
 */
class PlaybackSession(
    private val app: Application,
    private val http: OkHttpClient,
) {
    /**
     * Id of the loaded item, written by playInternal only when it reloads and by markWatching;
     * null after a stop. It is compared with incoming ids to decide reloads and to skip repeated
     * previews.
     */
    @Volatile var currentId: String? = null
        private set
    /**
     * Also overwritten by the URI callback that newPlayer gives StreamRecovery, so it can differ
     * from the URL that was last passed in.
     */
    @Volatile var currentUrl: String? = null
        private set
    /**
     * Pending delayed start from focusPreview. Most entry points cancel it so that a preview the
     * user has already moved past never loads.
     */
    private var dwellJob: Job? = null
    /**
     * True once the current item has actually played. It picks None or Connecting as the notice
     * and is passed to PlaybackNotices.buffering; it is recomputed or cleared whenever a new
     * source starts.
     */
    private var hasPlayed = false
    /**
     * Read through lambdas by StreamRecovery and ChannelLoadControl, so a change applies to the
     * existing player without rebuilding it.
     */
    @Volatile var isLive = false
        private set
    /**
     * Return-to-Live target. stopCurrentKeepLastLive keeps it, and only stopAndRelease clears it.
     */
    @Volatile var lastLive: Channel? = null
        private set
    private var recovery: StreamRecovery? = null
    /**
     * True from stopAndRelease until the next exo() call. Code that touches _player directly
     * checks it so it does not rebuild a player by accident.
     */
    @Volatile private var released = false
    /**
     * Separates audible watch mode from a muted preview. While it is set, releaseOwner and
     * pausePreview leave playback running.
     */
    @Volatile var watching = false
        private set
    /**
     * Bumped by stopAndRelease, leaveWatching and stopCurrentKeepLastLive. awaitForeground
     * compares a captured value against it, so work started before one of those calls gives up.
     */
    var workGeneration = 0L
        private set

    /**
     * Main.immediate runs dwell coroutines on the main thread without an extra dispatch when
     * already there. SupervisorJob keeps one failed child from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _preview = MutableStateFlow(PreviewUi())
    val preview: StateFlow<PreviewUi> = _preview.asStateFlow()

    // ---- ownership --------------------------------------------------------
    private val owners = mutableSetOf<String>()
    private var currentTitle = ""

    /**
     * Holds the background snapshot. Its suspended flag backs isSuspended, which makes play and
     * focusPreview return early and drops buffer holds.
     */
    private val foregroundResume = ForegroundResume<MediaItem>()
    /**
     * onLeaveApp sets it false. onEnterApp sets it true only as its last step, after the player is
     * restored.
     */
    private val foreground = MutableStateFlow(true)
    /**
     * Called with false on leave and stop, and with true on enter. Each call iterates over a copy,
     * so a listener may remove itself while being notified.
     */
    private val visibilityListeners = mutableSetOf<(Boolean) -> Unit>()

    /**
     * Translates player callbacks into PreviewUi fields. newPlayer attaches it to every new
     * player, and stopAndRelease detaches it before release.
     */
    private val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val buffering = state == Player.STATE_BUFFERING
                if (state == Player.STATE_READY) {
                    _preview.value = _preview.value.copy(
                        buffering = false,
                        playing = exo().isPlaying,
                    )
                } else {
                    _preview.value = _preview.value.copy(
                        buffering = buffering,
                        playing = exo().isPlaying,
                    )
                    // Precedence reads as playWhenReady || (!isLive && !hasPlayed). A VOD item
                    // that has not started yet shows the buffering notice even while paused, but a
                    // paused live stream that buffers does not.
                    if (buffering && (exo().playWhenReady || !isLive && !hasPlayed)) {
                        _preview.value = _preview.value.copy(
                            notice = PlaybackNotices.buffering(_preview.value.notice, hasPlayed),
                        )
                    }
                }
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only ever set here; it is not cleared when playback pauses.
                if (isPlaying) hasPlayed = true
                // Starting playback clears a failure; stopping keeps any existing failed flag.
                _preview.value = _preview.value.copy(
                    failed = if (isPlaying) false else _preview.value.failed,
                    playing = isPlaying,
                    notice = PlaybackNotices.playing(isPlaying, _preview.value.notice),
                )
            }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                // Only the pause transition changes the notice here; a resumed start is reflected
                // through onIsPlayingChanged.
                if (!playWhenReady) {
                    _preview.value = _preview.value.copy(
                        notice = VodRecoveryRules.noticeOnPause(
                            isLive,
                            wantsPlayback,
                            _preview.value.notice,
                        ),
                    )
                }
            }
    }

    /**
     * Built at construction, so the session holds a player and a recovery from the start. exo()
     * replaces it after a release.
     */
    private var _player: ExoPlayer = newPlayer()

    /**
     * Reading this after stopAndRelease builds a fresh player.
     */
    val player: ExoPlayer get() = exo()

    val isSuspended: Boolean get() = foregroundResume.suspended

    fun addAppVisibilityListener(listener: (Boolean) -> Unit) {
        visibilityListeners += listener
    }

    fun removeAppVisibilityListener(listener: (Boolean) -> Unit) {
        visibilityListeners -= listener
    }

    /**
     * Waits until the app process is foreground before a coroutine is allowed to mutate ExoPlayer.
     * Returns false when the work generation changed or the player was released in the meantime.
     */
    suspend fun awaitForeground(generation: Long): Boolean {
        // Returns at once when already in the foreground; otherwise it suspends until onEnterApp
        // finishes.
        foreground.first { it }
        // Example: a coroutine captured generation 3, and leaveWatching ran in the background and
        // made it 4, so this returns false after the app resumes.
        return generation == workGeneration && !released
    }

    /**
     * Counts as active only when playback is wanted and the player is buffering, ready or playing.
     * A paused, idle or ended item is inactive. This getter never rebuilds the player.
     */
    val isActive: Boolean get() = !released && _player.let {
        it.playWhenReady && (
            it.playbackState == Player.STATE_BUFFERING ||
                it.playbackState == Player.STATE_READY ||
                it.isPlaying
            )
    }

    /**
     * exo() rebuilds a released player before the owner is recorded. The set ignores duplicate
     * owners.
     */
    fun acquire(owner: String) { exo(); owners.add(owner) }
    /**
     * Pauses only when the last owner leaves and the user is not watching.
     */
    fun releaseOwner(owner: String) { owners.remove(owner); if (owners.isEmpty() && !watching) pausePreview() }

    fun onLeaveApp(keepPlaying: Boolean) {
        // keepPlaying leaves playback running in the background. A second leave while already
        // suspended is ignored, so the first snapshot stays intact.
        if (keepPlaying || isSuspended) return
        foreground.value = false
        // When the player is released, the snapshot is a null item with position 0 and volume 0.
        foregroundResume.suspend(
            if (released) null else _player.currentMediaItem,
            isLive,
            if (released) 0L else _player.currentPosition,
            wantsPlayback,
            if (released) 0f else _player.volume,
        )
        dwellJob?.cancel()
        invalidateRecovery()
        visibilityListeners.toList().forEach { it(false) }
        if (!released) {
            _player.playWhenReady = false
            PlaybackHttp.release(_player)
        }
        // Set directly because the paused or released player may not report these changes.
        _preview.value = _preview.value.copy(buffering = false, playing = false)
    }

    fun onEnterApp() {
        // Does nothing unless a previous leave suspended the session.
        if (!isSuspended) return
        val resume = foregroundResume.resume()
        // Restores only when a player exists and there is a snapshot; the foreground flag still
        // flips to true either way.
        if (!released && resume != null) {
            recovery?.sourceChanged()
            // A missing position becomes C.TIME_UNSET, which lets the player pick its default
            // start position.
            _player.setMediaItem(resume.item, resume.positionMs ?: C.TIME_UNSET)
            _player.volume = resume.volume
            _preview.value = _preview.value.copy(
                notice = if (resume.playing) PlaybackNotice.Connecting else PlaybackNotice.None,
            )
            _player.prepare()
            recovery?.setPlayingIntent(resume.playing)
            // The hold is requested only when playback was wanted, with a missing position treated
            // as 0.
            if (resume.playing) recovery?.holdForBuffer(VodStartBuffer.holdPlay(isLive, resume.positionMs ?: 0L))
        }
        if (!released) visibilityListeners.toList().forEach { it(true) }
        // Set last, so waiters in awaitForeground resume only after the player has been restored.
        foreground.value = true
    }

    /** Stops playback, clears all session state and releases the player. */
    fun stopAndRelease() {
        foregroundResume.clear()
        workGeneration++
        visibilityListeners.toList().forEach { it(false) }
        hasPlayed = false
        // The old recovery is closed and dropped; newPlayer creates a new one when exo() next
        // runs.
        invalidateRecovery(); recovery?.close(); recovery = null
        dwellJob?.cancel()
        watching = false
        currentId = null; lastLive = null; currentUrl = null; isLive = false; owners.clear()
        _preview.value = PreviewUi()
        if (!released) {
            // Exceptions are swallowed so that released still becomes true and later calls rebuild
            // the player.
            try {
                _player.playWhenReady = false; _player.volume = 0f
                PlaybackHttp.release(_player)
                _player.removeListener(listener)
                _player.release()
            } catch (_: Exception) {}
            released = true
        }
    }

    fun play(args: PlayArgs, unmute: Boolean) {
        if (isSuspended) return
        foregroundResume.clear()
        dwellJob?.cancel()
        // Example: reselecting the channel already playing keeps hasPlayed true and shows no
        // Connecting notice.
        hasPlayed = currentId == args.id && exo().isPlaying
        _preview.value = _preview.value.copy(
            notice = if (hasPlayed) PlaybackNotice.None else PlaybackNotice.Connecting,
        )
        // Sticky: unmuting sets it, and a muted play never clears it.
        watching = if (unmute || watching) true else false
        recovery?.sourceChanged()
        isLive = args.live; currentTitle = args.title
        val p = exo()
        if (unmute) { p.volume = 1f; _preview.value = _preview.value.copy(muted = false, failed = false) }
        else { p.volume = 0f; _preview.value = _preview.value.copy(muted = true, failed = false) }
        // Start position 0 leaves the reload decision to LivePlayerPolicy.
        playInternal(args.id, args.url, args.title, 0L)
    }

    fun playChannel(ch: Channel, unmute: Boolean) {
        play(PlayArgs("LIVE", ch.id, ch.streamUrl, ch.name, ch.logo, true, ch.id), unmute)
        // Runs even when play returned early while suspended, so lastLive and the shown channel
        // still update.
        _preview.value = _preview.value.copy(channel = ch, failed = false); lastLive = ch
    }

    /** Bind the metadata shown by a live preview without starting playback. */
    fun attachLiveChannel(ch: Channel) {
        lastLive = ch
        _preview.value = _preview.value.copy(channel = ch)
    }

    /**
     * Debounce: moving across channels faster than dwellMs cancels each pending job, so only the
     * last channel loads.
     */
    fun focusPreview(ch: Channel?, unmute: Boolean = false, dwellMs: Long = 600) {
        dwellJob?.cancel()
        if (isSuspended) return
        if (ch == null) return
        lastLive = ch                              // keep RETURN target fresh while previewing
        _preview.value = _preview.value.copy(channel = ch)
        // The same channel is left alone while it is active and not failed, so there is no new
        // dwell or reload.
        if (ch.id == currentId && !_preview.value.failed && isActive) return   // same preview → no re-dwell/reload
        dwellJob = scope.launch {
            delay(dwellMs)
            recovery?.sourceChanged()
            // Recomputed after the delay, because the player may have changed during the dwell.
            hasPlayed = currentId == ch.id && exo().isPlaying
            _preview.value = _preview.value.copy(
                notice = if (hasPlayed) PlaybackNotice.None else PlaybackNotice.Connecting,
            )
            isLive = true; currentTitle = ch.name
            val p = exo()
            // A preview stays silent unless unmuted or already watching.
            if (!unmute && !watching) {
                p.volume = 0f
                _preview.value = _preview.value.copy(channel = ch, muted = true, failed = false)
            } else {
                p.volume = 1f; _preview.value = _preview.value.copy(channel = ch, muted = false, failed = false)
            }
            playInternal(ch.id, ch.streamUrl, ch.name, 0L)
        }
    }

    fun setMuted(muted: Boolean) {
        try {
            // exo() may rebuild a released player here; any exception leaves the state unchanged.
            exo().volume = if (muted) 0f else 1f
            _preview.value = _preview.value.copy(muted = muted)
            // Unmuting promotes to watching; muting never leaves it.
            if (!muted) watching = true
        } catch (_: Exception) {}
    }

    fun enterWatching() {
        // Set before the suspended check, so watching takes effect in the background while the
        // player itself stays untouched.
        watching = true
        if (isSuspended) return
        val p = exo()
        p.volume = 1f
        p.playWhenReady = true
        _preview.value = _preview.value.copy(muted = false)
    }

    /**
     * Marks the given asset as actively watched. A duplicate command for the already playing
     * asset does not show the connecting notice again.
     */
    fun markWatching(args: PlayArgs) {
        dwellJob?.cancel()
        foregroundResume.clear()
        // Recovery hears of a source change only when the id, the URL or the watch mode actually
        // changes.
        if (currentId != args.id || currentUrl != args.url || !watching) {
            recovery?.sourceChanged()
        }
        val alreadyPlaying = currentId == args.id && watching && exo().isPlaying
        if (!alreadyPlaying) {
            hasPlayed = false
            _preview.value = _preview.value.copy(notice = PlaybackNotice.Connecting)
        }
        watching = true
        isLive = args.live
        currentId = args.id
        currentUrl = args.url
        currentTitle = args.title
        // Loads no media; only state, volume and the UI are updated here.
        exo().volume = 1f
        _preview.value = _preview.value.copy(muted = false, failed = false)
    }

    /** Leaves watch mode: pauses and mutes the player. */
    fun leaveWatching() {
        foregroundResume.clear()
        workGeneration++
        recovery?.invalidate()
        _preview.value = _preview.value.copy(notice = PlaybackNotice.None)
        watching = false
        // The generation bump and notice reset still apply to a released player, but no player is
        // rebuilt.
        if (released) return
        try { _player.playWhenReady = false; _player.volume = 0f; _preview.value = _preview.value.copy(muted = true) } catch (_: Exception) {}
    }

    /** Stop the current item but keep `lastLive` as the Return-to-Live destination. */
    fun stopCurrentKeepLastLive() {
        foregroundResume.clear()
        workGeneration++
        invalidateRecovery()
        dwellJob?.cancel(); watching = false; currentId = null; currentUrl = null; isLive = false
        if (!released) try { _player.playWhenReady = false; PlaybackHttp.release(_player) } catch (_: Exception) {}
        // The shown channel falls back to lastLive, so the preview points at the Return-to-Live
        // target.
        hasPlayed = false; _preview.value = _preview.value.copy(
            channel = lastLive, buffering = false, playing = false, notice = PlaybackNotice.None,
        )
    }

    /** Cancels a pending preview and pauses playback unless the user is watching. */
    fun pausePreview() { dwellJob?.cancel(); if (!watching && !released) _player.playWhenReady = false }
    /** RETURN target only while a live watch session exists — a VOD watch never grabs RETURN. */
    fun hasLiveSession(): Boolean = !released && watching && isLive && currentId != null

    /** Ensure the hero is playing audibly, starting the channel if nothing is active. */
    fun ensureHero(ch: Channel) {
        // Example: a paused current item is not active, so the channel is restarted through
        // playChannel with sound.
        if (currentId != null && isActive) { setMuted(false); exo().playWhenReady = true; return }
        playChannel(ch, unmute = true)
    }

    // ---- internals --------------------------------------------------------
    private fun exo(): ExoPlayer {
        if (released) {
            // newPlayer also builds a new StreamRecovery for the new player.
            _player = newPlayer()
            released = false
        }
        return _player
    }

    private fun invalidateRecovery() {
        recovery?.invalidate()
    }

    /**
     * Each of these reads false while no recovery exists.
     */
    val isRecovering: Boolean get() = recovery?.recovering == true

    val wantsPlayback: Boolean get() = recovery?.wantsPlayback == true

    fun canCompletePlayback(): Boolean = recovery?.canComplete() == true

    /**
     * Holds requested while suspended are dropped; onEnterApp requests its own hold on resume.
     */
    fun holdForBuffer(hold: Boolean) { if (!isSuspended) recovery?.holdForBuffer(hold) }
    fun setPlayingIntent(playing: Boolean) {
        // While suspended, the intent is saved for resume; otherwise it goes to recovery.
        if (isSuspended) foregroundResume.setPlaying(playing) else recovery?.setPlayingIntent(playing)
    }

    private fun playInternal(id: String, url: String, title: String, start: Long) {
        // Invalidated before every start attempt, including blank URLs and starts that do not
        // reload.
        invalidateRecovery()
        // A blank URL marks the item failed and Unavailable without touching the player, and
        // currentId is left unchanged.
        if (url.isBlank()) {
            _preview.value = _preview.value.copy(failed = true, notice = PlaybackNotice.Unavailable)
            return
        }
        val p = exo()
        // Reload unless the policy keeps the current stream; a start position always reloads.
        val reload = LivePlayerPolicy.shouldReloadStream(currentId, id, p.isPlaying) || start > 0L
        // Without a reload, the current item simply resumes.
        if (!reload) { p.playWhenReady = true; return }
        PlaybackHttp.release(p)
        // Updated only on reload, so the policy compares the next request against the stream that
        // is actually loaded.
        currentId = id; currentUrl = url; currentTitle = title
        val item = MediaItem.Builder()
            .setUri(url)
            .setMediaId(id)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build())
            .build()
        p.setMediaItem(item, if (start > 0L) start else C.TIME_UNSET)
        p.prepare(); p.playWhenReady = true
    }

    private fun newPlayer(): ExoPlayer = buildPlayer(app).apply {
        // Every new player starts silent until a caller sets the volume.
        volume = 0f
        // The lambdas read session fields when called, not when the recovery is built. The second
        // is true only while watching, not released and not suspended.
        recovery = StreamRecovery(
            this,
            scope,
            { isLive },
            { watching && !released && !isSuspended },
            { notice ->
                _preview.value = _preview.value.copy(failed = notice == PlaybackNotice.Unavailable, notice = notice)
            },
            { uri -> currentUrl = uri },
        )
        addListener(listener)
    }

    private fun buildPlayer(ctx: Context): ExoPlayer {
        // decoderFallback(true): fall back from hardware to software decoder when the primary
        // cannot be configured.
        val renderers = DefaultRenderersFactory(ctx)
            .setEnableDecoderFallback(true)
            // EXTENSION_RENDERER_MODE_OFF: never use extension renderers.
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
        // The same factory instance is given to the player and registered with PlaybackHttp
        // together with it.
        val typedFactory = OwnedMediaSourceFactory(ctx, http)
        val p = ExoPlayer.Builder(ctx, renderers)
            .setMediaSourceFactory(typedFactory)
            .setLoadControl(ChannelLoadControl { isLive })
            .build()
        p.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        PlaybackHttp.register(p, typedFactory)
        return p
    }

    companion object {
        // Width of the mini player in dp.
        val MiniWidthDp = 288
    }

    /** A personal guide's play list and its selected index; the session plays one item at a time. */
    var items: List<PlayArgs> = emptyList()
        private set
    var index = 0
        private set
    fun setItems(items: List<PlayArgs>, index: Int) { this.items = items; this.index = index }
    /** Whether the player plays, as the preview shows it. */
    val playing: StateFlow<Boolean> = _preview.map { it.playing }.stateIn(scope, SharingStarted.Eagerly, _preview.value.playing)
    /** Stops the current item; lastLive stays the Return-to-Live target. */
    fun stop() = stopCurrentKeepLastLive()
}

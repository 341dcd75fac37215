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
        sleepJob = viewModelScope.launch {
            // For example, 30 minutes waits 1,800,000 ms; the Long factor keeps the product in
            // Long.
            delay(minutes * 60_000L)
            player.pause()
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
            repo.saveProgress(args.id, kind, pos, dur, args.title, args.logo, args.url, epoch)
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
            .setLoadControl(ChannelLoadControl(liveAtStall = liveAtStall))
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

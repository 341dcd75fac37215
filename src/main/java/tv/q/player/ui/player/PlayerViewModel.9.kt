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
                        intent = VodRecoveryRules.intent(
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

}

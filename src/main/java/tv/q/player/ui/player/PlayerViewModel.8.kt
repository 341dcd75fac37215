/*
 * Runs Multi-View next to the main playback session. startMulti checks the current pane's media
 * against the playlist's hidden categories and PIN rules, and clamps the screen count to the
 * available lines. It then reuses or builds muted auxiliary ExoPlayers and publishes pane media,
 * order, resize and error state through StateFlows keyed by pane index. Each auxiliary player owns
 * a StreamRecovery and may own a ProgressBinding, held in maps keyed by the player, and these must
 * be closed and removed before the player is released. selectMultiPane routes audio to one pane,
 * and ensureAux starts a two-screen view on demand.
 */
package tv.q.player.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import tv.q.player.data.model.Category
import tv.q.player.data.model.Channel
import tv.q.player.data.model.LineBudget
import tv.q.player.data.repo.looksAdult
import tv.q.player.player.PlaybackSession
import tv.q.player.player.StreamRecovery
import tv.q.player.player.VodRecoveryRules

class PlayerViewModel(application: Application) : AndroidViewModel(application) {
    val session = PlaybackSession(application)

    // Index of the pane whose audio is heard: pane 0 is the [session] player, the other
    // panes are auxiliary players that stay muted while unselected.
    var multiAudioPane: Int = 0
        private set
    // Bumped each time the set of auxiliary players is replaced.
    private var multiGeneration = 0L

    var extraPlayers: List<ExoPlayer> = emptyList()
        private set

    /**
     * Follows the current channel's playlist and switches to that playlist's movie categories, or
     * null with no channel. With WhileSubscribed the value stays null until something collects
     * this flow, and while it is null startMulti rejects VOD media.
     */
    private val allMultiVodCategories: StateFlow<List<Category>?> =
        session.state.map { it.channel?.playlistId }.distinctUntilChanged()
            .flatMapLatest { playlistId -> playlistId?.let(repo::movieCategories) ?: flowOf(null) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * These flows are indexed by pane: index 0 is the session player's pane and index i is shown
     * by extraPlayers[i - 1].
     */
    private val _multiChannels = MutableStateFlow<List<Channel?>>(emptyList())
    private val _multiPanes = MutableStateFlow<List<MultiPaneMedia?>>(emptyList())
    private val _multiOrder = MutableStateFlow<List<Int>>(emptyList())
    private val _multiResize = MutableStateFlow<Map<Int, Int>>(emptyMap())
    private val _multiErrors = MutableStateFlow<Map<Int, String>>(emptyMap())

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
        if (extras <= 0) { releaseAux(); return 0 }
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
        session.muted = pane != 0          // the session player is heard only when pane 0 is selected
        if (pane > 0) extraPlayers.getOrNull(pane - 1)?.volume = 1f
    }

    /** Returns the first auxiliary player, starting a two-screen Multi-View if there is none yet. */
    fun ensureAux(): ExoPlayer? {
        if (extraPlayers.isNotEmpty()) return extraPlayers.first()
        // startMulti can refuse and leave no auxiliary players, so this may return null.
        startMulti(2)
        return extraPlayers.firstOrNull()
    }

}

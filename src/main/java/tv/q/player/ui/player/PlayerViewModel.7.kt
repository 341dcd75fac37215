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
            targetId = ch.id,
            targetFetched = known,
            previousId = prevCh?.id,
            previous = _ui.value.nowNext,
        )
        // The UI is updated before playback is requested, so name, logo and now/next show at once
        // and any earlier error is cleared.
        _ui.value =
            _ui.value.copy(
                channelName = ch.name,
                channelLogo = ch.logo,
                isLive = true,
                error = null,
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
                        targetId = ch.id,
                        targetFetched = fresh,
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

}

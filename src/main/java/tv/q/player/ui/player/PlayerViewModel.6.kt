/*
 * Drives one ExoPlayer for live channels and on-demand episodes and turns its state into a
 * PlayerUi flow for the screen. Loading goes through playInternal, which either reuses the running
 * pipeline or resets the track info, sets a new media item and prepares it. Play and pause wishes
 * go to PlaybackSession rather than straight to the player. The transport, record and seek helpers
 * read the shared current args and the player's loaded item. Async work captures current, the
 * media item and session.workGeneration first, then checks them again before acting, so a result
 * is dropped once the user has moved on.
 */
package tv.q.player.ui.player

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.q.player.data.model.Channel
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.repo.QRepository
import tv.q.player.player.PlaybackHttp
import tv.q.player.player.PlaybackSession
import tv.q.player.player.RecordingManager
import tv.q.player.ui.nav.LiveRetune
import tv.q.player.ui.nav.PlayArgs

class PlayerViewModel(app: Application) : AndroidViewModel(app) {
    val repo = QRepository(app)
    /**
     * The session gets viewModelScope, so coroutines it starts there are cancelled when this view
     * model is cleared.
     */
    val session = PlaybackSession(repo, viewModelScope)

    private val recordings = RecordingManager()

    /** The arg set currently loaded. */
    private var current: PlayArgs? = null
    /**
     * One player lives for the whole view model; new items replace the loaded one instead of
     * creating another player.
     */
    val player: ExoPlayer = PlaybackHttp.newPlayer(app)

    private var bufferJob: Job? = null
    private var primaryProgress: ProgressBinding? = null
    /**
     * Id of the item that transportEpisodes was loaded for; the episode list is used only while
     * this equals current.id.
     */
    private var transportEpisodeOwner: String? = null

    /** Episodes of the current series, in order, used for previous/next episode transport. */
    private var transportEpisodes: List<Episode> = emptyList()

    // The channel list the player zaps through.
    var channels: List<Channel> = emptyList()
        private set

    private val _ui = MutableStateFlow(PlayerUi())

    val ui: StateFlow<PlayerUi> = _ui.asStateFlow()

    /**
     * Writes player callbacks into _ui. In the idle or ready state, both isBuffering and ended are
     * false.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _ui.update { it.copy(isPlaying = isPlaying) }
        }

        override fun onPlaybackStateChanged(state: Int) {
            _ui.update {
                it.copy(
                    isBuffering = state == Player.STATE_BUFFERING,
                    ended = state == Player.STATE_ENDED,
                )
            }
        }
    }

    init {
        player.addListener(playerListener)
    }

    /** Load + play a live channel from the channel reel (channel-up/down). */
    fun playChannel(ch: Channel) =
        play(PlayArgs("LIVE", ch.id, ch.streamUrl, ch.name, ch.logo, live = true, channelId = ch.id))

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
            audioLangs = emptyList(),
            subtitleLangs = emptyList(),
            trackOwner = PlayerTrackOwner(args.id, args.url),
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
}

/*
 * Keeps an ExoPlayer stream playing by reloading its current media item after errors, premature
 * ends and stalls. A 250 ms polling loop releases the VOD start-buffer hold, feeds positions to
 * StreamProgress and calls retry when progress stops, while the listener callbacks react to source
 * changes, seeks, pause intent and state changes. retry schedules one delayed reload job tagged
 * with the current generation, so invalidate makes pending jobs drop out. close must be called to
 * stop the loop and detach the listener.
 */
package tv.q.player.player

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.q.player.ui.player.PlaybackNotice
import tv.q.player.ui.player.PlayerStall
import tv.q.player.ui.player.VodStartBuffer
import kotlin.math.max

/**
 * live, active and wantsPlayback gate every retry; notice receives user-facing state and onUri is
 * told when a live reload switches to a fallback URI.
 */
class StreamRecovery(
    private val player: ExoPlayer,
    private val scope: CoroutineScope,
    private val live: () -> Boolean,
    private val active: () -> Boolean,
    private val notice: (PlaybackNotice) -> Unit,
    private val onUri: (String) -> Unit = {},
) : Player.Listener {
    private var retryJob: Job? = null
    // True only while a reload job swaps the media item, so the transition, seek and pause
    // callbacks treat the events it causes as self-made.
    private var reloading = false
    // Counts retries since the last stable progress; live policy and the fallback switch read it,
    // and six or more counts as exhausted for a manual renew.
    private var attempts = 0
    // Bumped by invalidate; a reload job compares it with the value captured at scheduling and
    // quits if it changed.
    private var generation = 0
    // mediaId and URI of the last item seen, so only a real source change resets recovery state.
    private var key: String? = null
    var wantsPlayback = player.playWhenReady
        private set
    private var closed = false
    var recovering = false
        private set
    // While true, playWhenReady stays false until the watch loop sees enough buffer or the give-up
    // time since holdAt passes.
    private var hold = false
    private var holdAt = 0L
    private val vodBudget = VodRetryBudget()
    private val progress = StreamProgress()
    // VOD position to resume from when the player reports none, set on seeks, holds and each
    // scheduled reload.
    private var resumeAnchor = 0L
    // Largest duration reported so far, because the player reports an unset duration while a
    // reloaded item prepares; 0 means unknown.
    private var knownDuration = 0L

    init {
        player.addListener(this)
    }

    // Polls the player every 250 ms: releases a buffer hold, tracks progress and triggers a retry on stalls.
    private val watchJob =
        scope.launch {
            delay(250)
            while (!closed) {
                val now = SystemClock.elapsedRealtime()
                knownDuration = max(knownDuration, player.duration.coerceAtLeast(0L))
                // Releases the hold only while this stream is active and wanted, once
                // VodStartBuffer judges the buffered span ready or the hold has lasted long
                // enough.
                if (hold && active() && wantsPlayback && (
                        VodStartBuffer.readyToPlay(
                            stateReady = player.playbackState == Player.STATE_READY,
                            bufferedMs =
                            VodStartBuffer.bufferedMs(
                                player.currentPosition,
                                player.bufferedPosition,
                            ),
                        ) || VodStartBuffer.giveUp(now - holdAt)
                        )
                ) {
                    hold = false
                    player.playWhenReady = true
                }
                // Progress is expected only when nothing pauses playback on purpose; suppression,
                // the buffer hold or a natural end would otherwise look like a stall.
                val playbackExpected =
                    active() && wantsPlayback && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE && !hold && player.playbackState != Player.STATE_ENDED
                val stalled =
                    progress.observe(player.currentPosition, now, playbackExpected)
                // Steady playback restarts the failure count, and the VOD budget too, so a later
                // fault gets the full retry schedule again.
                if (playbackExpected && player.isPlaying && progress.stableProgress(now)) {
                    attempts = 0
                    if (!live()) {
                        vodBudget.reset()
                    }
                }
                // Clears the Reconnecting notice once playback runs again and no reload is
                // pending.
                if (recovering && player.isPlaying && retryJob?.isActive != true) {
                    recovering = false
                    notice(PlaybackNotice.None)
                }
                if (stalled && retryJob?.isActive != true) {
                    retry()
                }
                delay(250)
            }
        }

    // Cancels the pending reload and clears recovery, hold and progress state; the generation bump
    // also makes a running reload job give up at its next check.
    fun invalidate() {
        generation += 1
        retryJob?.cancel()
        retryJob = null
        recovering = false
        hold = false
        progress.reset()
    }

    // On a new source the attempt count, VOD budget, duration and resume anchor also start over.
    fun sourceChanged() {
        invalidate()
        attempts = 0
        vodBudget.reset()
        knownDuration = 0
        resumeAnchor = 0
    }

    // For VOD, starts fresh recovery anchored at the current position; holdAt restarts the give-up
    // timer either way.
    fun holdForBuffer(value: Boolean) {
        if (!live()) {
            invalidate()
            attempts = 0
            vodBudget.reset()
            resumeAnchor = player.currentPosition.coerceAtLeast(0L)
        }
        hold = value
        holdAt = SystemClock.elapsedRealtime()
        wantsPlayback = true
        player.playWhenReady = !value
    }

    fun setPlayingIntent(playing: Boolean) {
        // Play renews the stream through retry instead of just resuming when
        // VodRecoveryRules.manualRenew allows it, given whether the player holds an error, ended
        // over 15 s early, or used six attempts.
        val renew = playing && VodRecoveryRules.manualRenew(
            live = live(),
            playerFailed = player.playerError != null,
            ended = player.playbackState == Player.STATE_ENDED &&
                StreamRecoveryPolicy.prematureEnd(false, player.currentPosition, knownDuration),
            exhausted = attempts >= 6,
        )
        invalidate()
        wantsPlayback = playing
        if (renew) {
            attempts = 0
            vodBudget.reset()
            retry()
        } else {
            player.playWhenReady = playing
            if (!playing && !live()) notice(PlaybackNotice.None)
        }
    }

    // Completion is allowed when terminalEnd accepts it, or when no recovery runs and the position
    // is within 15 s of the known duration, which always holds for live.
    fun canComplete(): Boolean =
        VodRecoveryRules.terminalEnd(
            live(),
            player.playbackState == Player.STATE_ENDED,
            player.currentPosition,
            knownDuration,
        ) || !recovering && !StreamRecoveryPolicy.prematureEnd(
            live(),
            player.currentPosition,
            knownDuration,
        )

    // Returns true and clears recovery when terminalEnd accepts the end, so callers stop retrying.
    internal fun finishVodIfEnded(): Boolean {
        if (!VodRecoveryRules.terminalEnd(
                live(),
                player.playbackState == Player.STATE_ENDED,
                player.currentPosition,
                knownDuration,
            )
        ) return false
        invalidate()
        notice(PlaybackNotice.None)
        return true
    }

    override fun onMediaItemTransition(
        mediaItem: MediaItem?,
        reason: Int,
    ) {
        // Transitions caused by a reload are ignored; the reload sets key itself.
        if (reloading) return
        val item =
            mediaItem?.let { item ->
                "${item.mediaId}|${item.localConfiguration?.uri}"
            }
        if (item != key) {
            key = item
            sourceChanged()
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // A user seek restarts recovery at the new position, keeping a buffer hold only if
        // playback was wanted.
        if (reason == Player.DISCONTINUITY_REASON_SEEK && !reloading) {
            val keep = hold && wantsPlayback
            invalidate()
            if (!live()) resumeAnchor = newPosition.positionMs.coerceAtLeast(0L)
            hold = keep
            holdAt = SystemClock.elapsedRealtime()
            progress.observe(
                newPosition.positionMs,
                holdAt,
                wantsPlayback && !hold,
            )
        }
    }

    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean,
        reason: Int,
    ) {
        // A pause counts as user intent only when neither the hold nor a reload set playWhenReady
        // false.
        if (playWhenReady) wantsPlayback = true
        else if (!hold && !reloading) {
            wantsPlayback = false
            invalidate()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        knownDuration = max(knownDuration, player.duration.coerceAtLeast(0L))
        // A natural VOD end finishes here; a live end, or a VOD end over 15 s early, triggers a
        // retry.
        if (finishVodIfEnded()) return
        if (state == Player.STATE_ENDED &&
            (
                live() ||
                    StreamRecoveryPolicy.prematureEnd(
                        live(),
                        player.currentPosition,
                        knownDuration,
                    )
                )
        ) {
            retry()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // A behind-live-window error also reloads at the live default position, and fallback lets
        // the first live retry switch transport.
        retry(
            behindWindow = live() && PlayerStall.isBehindLiveWindow(error.errorCode),
            fallback = true,
        )
    }

    internal fun retry(
        behindWindow: Boolean = false,
        fallback: Boolean = false,
    ) {
        // Only one reload can be pending, and nothing retries after close, while inactive or after
        // a user pause.
        if (closed || !active() || !wantsPlayback || retryJob?.isActive == true) return
        recovering = true
        val now = SystemClock.elapsedRealtime()
        // null means retries are exhausted: live asks PlayerStall with the attempt count, VOD asks
        // the budget, which also weighs the time.
        val delayMs =
            if (live()) {
                if (!PlayerStall.shouldRetry(attempts)) null else PlayerStall.delayMs(attempts + 1)
            } else {
                vodBudget.delayMs(attempts, now)
            }
        if (delayMs == null) {
            notice(PlaybackNotice.Unavailable)
            return
        }
        // A VOD retry during the budget's cooldown does not count as an attempt.
        val inCooldown = !live() && vodBudget.inCooldown(attempts, now)
        if (!inCooldown) {
            attempts += 1
        }
        notice(PlaybackNotice.Reconnecting)
        val token = generation
        // VOD prefers the current position, else the furthest known point; e.g. current 0,
        // progress 42 000, anchor 40 000 gives 42 000. Live always gets 0.
        val position =
            StreamRecoveryPolicy.resumePosition(
                live(),
                player.currentPosition,
                max(progress.position, resumeAnchor),
            )
        if (!live()) resumeAnchor = position
        val item = player.currentMediaItem ?: return
        val currentId = item.mediaId
        retryJob =
            scope.launch {
                delay(delayMs)
                // Quits quietly if recovery was invalidated, the stream closed or went inactive,
                // playback was paused, or another item is now current.
                if (closed || token != generation || !active() || !wantsPlayback || player.currentMediaItem?.mediaId != currentId) {
                    return@launch
                }
                if (finishVodIfEnded()) return@launch
                // For VOD, staleReload weighs the playing state and position against the target
                // captured at scheduling; when it agrees, recovery ends without reloading.
                if (!live() && VodRecoveryRules.staleReload(
                        playing = player.isPlaying,
                        currentPositionMs = player.currentPosition,
                        reloadPositionMs = position,
                    )
                ) {
                    recovering = false
                    notice(PlaybackNotice.None)
                    return@launch
                }
                if (!live() && vodBudget.expired(SystemClock.elapsedRealtime())) {
                    notice(PlaybackNotice.Unavailable)
                    return@launch
                }
                // A cooldown retry never reloads: it frees the job slot and calls retry again,
                // which re-checks the budget and may now count an attempt.
                if (inCooldown) {
                    retryJob = null
                    retry(behindWindow, fallback)
                    return@launch
                }
                val reloadPosition =
                    if (live()) {
                        position
                    } else {
                        StreamRecoveryPolicy.resumePosition(
                            live = false,
                            position = player.currentPosition,
                            lastPosition = position,
                        )
                    }
                if (!live()) resumeAnchor = reloadPosition
                reloading = true
                try {
                    PlaybackHttp.release(player)
                    val uri = item.localConfiguration?.uri?.toString().orEmpty()
                    // The first live retry after a player error may switch to the fallback transport.
                    val fallbackUri =
                        if (fallback && live() && attempts == 1) {
                            NativeLiveTransport.fallback(uri)
                        } else {
                            null
                        }
                    val playable =
                        fallbackUri?.let {
                            onUri(it)
                            item.buildUpon()
                                .setUri(it)
                                .setTag(NativeLiveTransport.ExplicitFallback)
                                .build()
                        } ?: item
                    // Matching key keeps a later transition for this item from being taken as a
                    // new source.
                    key = "${playable.mediaId}|${playable.localConfiguration?.uri}"
                    player.setMediaItem(
                        playable,
                        if (live()) C.TIME_UNSET else reloadPosition,
                    )
                    if (behindWindow) player.seekToDefaultPosition()
                    // VOD reloads past 2 s hold for buffer first; e.g. a target of 90 000 holds, 1
                    // 500 plays at once.
                    hold = !live() && reloadPosition > 2_000
                    holdAt = SystemClock.elapsedRealtime()
                    player.prepare()
                    player.playWhenReady = !hold
                    progress.reset()
                } finally {
                    // Cleared even if a player call throws, so listener events are not ignored
                    // afterwards.
                    reloading = false
                }
            }
    }

    // closed stops the loop and later retries before invalidate cancels the pending reload.
    fun close() {
        closed = true
        wantsPlayback = false
        invalidate()
        watchJob.cancel()
        player.removeListener(this)
    }
}

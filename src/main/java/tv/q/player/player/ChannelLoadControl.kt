/*
 * Wraps another LoadControl, passes every call through to it, and changes only two decisions. For
 * non-live playback, shouldContinueLoading adds a hysteresis latch. Loading stops once the
 * buffered time, scaled by playback speed, reaches VodRefillMaxMs, and it resumes only after that
 * time falls below MinMs. For live playback, shouldStartPlayback may start earlier, as soon as
 * LiveTuneBuffer.canStart allows. The isLive lambda is read on every call, so the mode can switch
 * between calls.
 */
package tv.q.player.player

import androidx.media3.common.Timeline
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import kotlin.math.abs

/**
 * VOD'da yüklemeyi histerezisle sınırlar, canlıyı değiştirmez.
 */
class ChannelLoadControl(
    private val base: LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            LiveTuneBuffer.MinMs,
            LiveTuneBuffer.MaxMs,
            LiveTuneBuffer.VodStartMs,
            LiveTuneBuffer.RebufferMs,
        )
        .build(),
    private val isLive: () -> Boolean,
) : LoadControl {
    /**
     * Hysteresis latch for non-live loading, where true means loading may go on; only
     * shouldContinueLoading flips it, and prepare, stop and release reset it so that a new item
     * starts filling.
     */
    private var vodLoading = true

    override fun onPrepared(playerId: PlayerId) {
        vodLoading = true
        base.onPrepared(playerId)
    }

    override fun onStopped(playerId: PlayerId) {
        vodLoading = true
        base.onStopped(playerId)
    }

    override fun onReleased(playerId: PlayerId) {
        vodLoading = true
        base.onReleased(playerId)
    }

    override fun getBackBufferDurationUs(playerId: PlayerId): Long =
        base.getBackBufferDurationUs(playerId)

    override fun retainBackBufferFromKeyframe(playerId: PlayerId): Boolean =
        base.retainBackBufferFromKeyframe(playerId)

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        groups: TrackGroupArray,
        selections: Array<ExoTrackSelection?>,
    ) = base.onTracksSelected(parameters, groups, selections)

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // The wrapped decision is always computed first, so live mode returns it unchanged and
        // non-live mode can only narrow it.
        val base = base.shouldContinueLoading(parameters)
        if (isLive()) return base
        // Zero, negative, NaN or infinite speeds fall back to 1, because NaN fails the > 0 test
        // and infinity fails the MAX_VALUE test.
        val speed = if (parameters.playbackSpeed > 0f && abs(parameters.playbackSpeed) <= Float.MAX_VALUE) parameters.playbackSpeed else 1f
        // The value is in microseconds of playback time; for example, 40_000_000 µs buffered at
        // speed 2 gives 20_000_000.
        val sec = parameters.bufferedDurationUs / speed.toDouble()
        // Between 25 s and 30 s neither branch fires, so the latch keeps its state: at 27 s it
        // keeps loading if it was refilling and stays stopped if it had stopped.
        when {
            sec >= LiveTuneBuffer.VodRefillMaxMs * 1000.0 -> vodLoading = false
            sec < LiveTuneBuffer.MinMs * 1000.0 -> vodLoading = true
        }
        return base && vodLoading
    }

    override fun shouldContinuePreloading(
        timeline: Timeline,
        mediaPeriodId: MediaSource.MediaPeriodId,
        bufferedDurationUs: Long,
    ): Boolean = base.shouldContinuePreloading(timeline, mediaPeriodId, bufferedDurationUs)

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        val live = LiveTuneBuffer.canStart(
            isLive(),
            parameters.rebuffering,
            parameters.bufferedDurationUs,
            parameters.playbackSpeed,
        )
        // Either test can start playback; for non-live playback canStart is always false, so the
        // wrapped control decides.
        return live || base.shouldStartPlayback(parameters)
    }

    override fun getAllocator(): Allocator = base.allocator
}

/*
 * Boolean rules for VOD recovery that turn playback state into decisions about ended playback,
 * intent to play, notices and reloads. Live playback is treated separately in nearly every rule.
 */
package tv.q.player.player

import tv.q.player.ui.player.PlaybackNotice

object VodRecoveryRules {
    // A reported end is terminal for VOD only when it is not a premature end.
    fun terminalEnd(
        live: Boolean,
        ended: Boolean,
        position: Long,
        duration: Long
    ): Boolean = !live && ended && !StreamRecoveryPolicy.prematureEnd(false, position, duration)

    // The owner's flag wins; without it, playback is intended unless playWhenReady is false.
    fun intent(owner: Boolean?, playWhenReady: Boolean?): Boolean =
        owner ?: playWhenReady != false
    // Live playback or no wish to play clears the notice; otherwise the current notice stays.
    fun noticeOnPause(live: Boolean, wantsPlayback: Boolean, current: PlaybackNotice): PlaybackNotice =
        if (live || !wantsPlayback) PlaybackNotice.None else current

    // The auxiliary notice may be cleared for live, when not recovering, or once playing.
    fun clearAuxReady(live: Boolean, recovering: Boolean, playing: Boolean): Boolean =
        live || !recovering || playing

    // Manual renewal applies only to VOD after a failure or a premature end.
    fun manualRenew(live: Boolean, playerFailed: Boolean, ended: Boolean, exhausted: Boolean): Boolean =
        !live && (playerFailed || ended)
    // A queued reload is stale while playing once current is at least 50 past the queued mark.
    fun staleReload(playing: Boolean, currentPositionMs: Long, reloadPositionMs: Long): Boolean =
        playing && currentPositionMs - reloadPositionMs >= 50
}

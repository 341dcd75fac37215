/*
 * Returned by a DisposableEffect, it releases the session's "live" owner when that effect leaves
 * composition or restarts.
 */
package tv.q.player.ui.live

import androidx.compose.runtime.DisposableEffectResult
import tv.q.player.player.PlaybackSession

class LiveTvScreenOnDispose1(
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        // Gives up the live screen's hold on the playback session
        session.releaseOwner("live")
    }
}

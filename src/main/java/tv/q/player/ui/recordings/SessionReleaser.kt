/*
 * Ties a playback session's "recordings" owner to a Compose disposable effect, so that owner is
 * released when the effect is disposed.
 */
package tv.q.player.ui.recordings

import androidx.compose.runtime.DisposableEffectResult
import tv.q.player.player.PlaybackSession

/** Disposable handle whose dispose() releases the session's "recordings" owner. */
internal class SessionReleaser(private val session: PlaybackSession) : DisposableEffectResult {
    override fun dispose() {
        session.releaseOwner("recordings")
    }
}

/*
 * Calls releaseOwner("home") on the session when the effect that returned this result is disposed.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.DisposableEffectResult
import tv.q.player.player.PlaybackSession

private class HomeSessionDisposable(
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.releaseOwner("home")
    }
}

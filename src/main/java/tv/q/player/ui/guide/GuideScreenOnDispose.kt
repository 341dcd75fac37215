/*
 * Releases the playback session's "guide" owner when the enclosing disposable effect leaves
 * composition.
 */
package tv.q.player.ui.guide

import androidx.compose.runtime.DisposableEffectResult
import tv.q.player.player.PlaybackSession

class GuideScreenOnDispose(
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.releaseOwner("guide")
    }
}

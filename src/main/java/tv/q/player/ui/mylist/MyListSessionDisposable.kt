/*
 * Releases the playback session's "mylist" owner when the Compose disposable effect is disposed.
 */
package tv.q.player.ui.mylist

import androidx.compose.runtime.DisposableEffectResult
import tv.q.player.player.PlaybackSession

internal class MyListSessionDisposable(
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        session.releaseOwner("mylist")
    }
}

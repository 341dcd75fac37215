/*
 * Disposable effect result whose disposal does nothing, for effects that need no cleanup.
 */
package tv.q.player.ui.login

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}

/*
 * Puts a window's saved soft-input mode and flag bits back when a Compose disposable effect leaves
 * composition.
 */
package tv.q.player.ui.login

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class RestoreWindowDisposable(
    private val window: Window,
    private val previousSoftInputMode: Int,
    private val previousFullscreen: Int,
    private val fullscreenFlag: Int,
) : DisposableEffectResult {
    override fun dispose() {
        this.window.setSoftInputMode(previousSoftInputMode)
        // setFlags changes only the bits inside the fullscreenFlag mask, so every other window
        // flag keeps its current value.
        this.window.setFlags(previousFullscreen, fullscreenFlag)
    }
}

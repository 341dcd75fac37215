/*
 * Pairs a lifecycle owner with an event observer so that, when a disposable effect ends, the
 * observer is detached from that owner's lifecycle.
 */
package tv.q.player.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** DisposableEffectResult that unregisters the lifecycle observer. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Stops further lifecycle events from reaching the observer.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

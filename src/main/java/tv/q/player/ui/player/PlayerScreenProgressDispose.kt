package tv.q.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

/**
 * DisposableEffect cleanup that saves playback progress through the view model on disposal.
 */
class PlayerScreenProgressDispose(
    private val vm: PlayerViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.persistProgress()
    }
}

package tv.q.player.ui.player

import androidx.compose.runtime.DisposableEffectResult

import tv.q.player.MainActivity
import tv.q.player.player.PlaybackSession

/**
 * DisposableEffect cleanup for the player screen that, in order, turns off picture-in-picture on
 * the activity when there is one, releases the view model's auxiliary resources, and releases the
 * session's "player" owner.
 */
class PlayerScreenSessionDispose(
    private val activity: MainActivity?,
    private val vm: PlayerViewModel,
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.allowPip = false
        vm.releaseAux(false)
        session.releaseOwner("player")
    }
}

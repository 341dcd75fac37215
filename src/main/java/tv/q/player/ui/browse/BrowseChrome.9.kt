/*
 * Shows a playback session's Media3 player inside Compose by wrapping a PlayerView in AndroidView.
 * The factory builds the view once and attaches the session's player. The update callback
 * reattaches the player if the session changes, and release detaches it, so a dropped view never
 * keeps a player.
 */
package tv.q.player.ui.browse

import android.content.Context
import android.view.LayoutInflater
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import tv.q.player.R
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.theme.TvDisplay

/**
 * Shows the [session]'s player in a [PlayerView]. When [compact] is set the
 * view is inflated from the mini-player layout; otherwise a plain view without
 * controller is created.
 */
@Composable
internal fun SessionPlayerView(
    session: PlaybackSession,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The factory lambda is rebuilt only when the session or the compact flag changes.
    val factory = remember(session, compact) {
        { ctx: Context ->
            val view = if (compact) {
                (LayoutInflater.from(ctx).inflate(R.layout.q_mini_player, null) as PlayerView)
            } else {
                PlayerView(ctx).apply {
                    useController = false
                    // RESIZE_MODE_ZOOM fills the frame and crops the video; RESIZE_MODE_FIT shows
                    // the whole video and letterboxes it.
                    resizeMode = if (TvDisplay.miniFillsFrame()) {
                        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                }
            }.apply {
                player = session.player
                // PlayerView must not hold focus; focus stays with the
                // surrounding surface.
                isFocusable = false
                isFocusableInTouchMode = false
                // This also keeps child views, such as controls in the inflated layout, from
                // taking focus.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // A view inflated with a null parent gets no layout params, so it is sized here to
                // fill the AndroidView's bounds.
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                )
            }
        }
    }
    // Detach the player when the view is released.
    val reset: (PlayerView) -> Unit = remember { { it.player = null } }
    // The player is assigned only when it differs, so recompositions with the same session leave
    // the view untouched.
    val update: (PlayerView) -> Unit = remember(session) {
        { view -> if (view.player != session.player) view.player = session.player }
    }
    AndroidView(
        factory = factory,
        modifier = modifier,
        onRelease = reset,
        update = update
    )
}

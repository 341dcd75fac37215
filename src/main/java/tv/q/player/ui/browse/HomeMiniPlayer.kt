/*
 * Compile-time flags choosing the mini player's preview surface type and its behaviour after
 * failure.
 */
package tv.q.player.ui.browse

/** Preview-surface settings for the home mini player. */
internal object HomeMiniPlayer {
    /** The preview renders into a TextureView, and a failed surface stays shown. */
    const val useTextureView: Boolean = true
    const val hideSurfaceWhenFailed: Boolean = false
}

/*
 * Prepares on a channel change, or whenever playback has stopped.
 */
package tv.q.player.ui.nav

/**
 * The player is prepared unless the same channel is already playing.
 */
internal object LiveRetune {
    fun mustPrepare(sameChannel: Boolean, isPlaying: Boolean): Boolean =
        !sameChannel || !isPlaying
}

package tv.q.player.ui.player

/**
 * Full-screen exit policy — pure.
 *
 * A VOD exit restores the last live stream; a LIVE exit is a plain screen close.
 * These two predicates are pinned here because they're easy to get backwards.
 */

object VodExit {

    /** Exiting full-screen VOD must restore the user's last live stream. A LIVE exit just closes. */
    fun restoreLastLive(live: Boolean): Boolean = !live

    /**
     * The VOD exit ALSO stops playback. A LIVE exit does not.
     */
    fun stopsPlayback(live: Boolean): Boolean = !live
}

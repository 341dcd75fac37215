/*
 * Disposal hook for the VOD grid page: it stores the browse cursor, then releases the session
 * owner.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import tv.q.player.player.PlaybackSession

/**
 * On disposal, saves the latest browse cursor for the current feed and releases the
 * playback session's "vod" owner.
 */
internal class GridPageDisposeEffect(
    private val seriesNotMovies: Boolean,
    private val latestCursor: State<VodBrowseHold.Cursor?>,
    private val session: PlaybackSession,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read at dispose time, so the most recent cursor is saved, possibly null,
        // keyed by the series-or-movies flag.
        VodBrowseHold.save(seriesNotMovies, latestCursor.value)
        session.releaseOwner("vod")
    }
}

/*
 * Composable function object that shows WatchingInfo for the playing channel. It passes that
 * channel's now/next entry from nowById, or NowNext(null, null) when there is no channel or no
 * entry. It keeps no remembered state, so each run re-reads the map and renders again.
 */
package tv.q.player.ui.live

import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.ui.browse.WatchingInfo

internal class LiveTvWatchingInfo(
    private val playingCh: Channel?,
    private val nowById: State<Map<String, NowNext>>,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Skip only when nothing changed and the composer allows skipping
        if ((flags and 3) != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(289528941, flags, -1, "tv.q.player.ui.live.LiveTvScreen.<anonymous>.<anonymous> (LiveTvScreen.kt:482)")
            }
            // Reading nowById.value during composition subscribes this scope, so an updated map
            // recomposes the info.
            val now = this.playingCh?.let { ch ->
                this.nowById.value[ch.id]
            } ?: NowNext(null, null)
            WatchingInfo(this.playingCh, now, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}

/*
 * Captures every argument of a now-playing call and replays it as a (Composer, Int) function,
 * forwarding all stored values unchanged to restartNowPlaying.
 */
package tv.q.player.ui.browse

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.player.PlaybackSession

internal class NowPlayingRestart(
    val session: PlaybackSession,
    val channel: Channel,
    val next: NowNext?,
    val onClick: () -> Unit,
    val modifier: Modifier,
    val isSelected: Boolean,
    val isFocused: Boolean,
    val isLive: Boolean,
    val isPlaying: Boolean,
    val isFavorite: Boolean,
    val index: Int,
    val count: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * p1 becomes composer and p2 the changed flags for this replay, while next stays nullable
     * exactly as captured.
     */
    override operator fun invoke(p1: Composer, p2: Int) {
        restartNowPlaying(session = session, channel = channel, next = next, onClick = onClick, modifier = modifier, isSelected = isSelected, isFocused = isFocused, isLive = isLive, isPlaying = isPlaying, isFavorite = isFavorite, index = index, count = count, composer = p1, changed = p2)
    }
}

package tv.q.player.player

import tv.q.player.data.model.Channel
import tv.q.player.ui.player.PlaybackNotice

/** UI state of the channel preview. */
data class PreviewUi(
    val channel: Channel? = null,
    val muted: Boolean = true,
    val failed: Boolean = false,
    val buffering: Boolean = false,
    val playing: Boolean = false,
    val notice: PlaybackNotice = PlaybackNotice.None,
)

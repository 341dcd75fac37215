package tv.q.player.ui.browse

import tv.q.player.data.model.Channel
import tv.q.player.ui.nav.PlayArgs

/**
 * The channel id serves as both the play id and channelId.
 */
fun Channel.toPlay(source: String = "") = PlayArgs("LIVE", id, streamUrl, name, logo, true, channelId = id, source = source)

/*
 * Holds a VOD item together with a channel id and a programme id.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.VodItem

data class LiveVodSuggestion(
    val channelId:   String,
    val programmeId: String,
    val item:        VodItem,
)

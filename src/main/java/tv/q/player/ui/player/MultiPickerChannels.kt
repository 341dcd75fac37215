/*
 * Holds the channels of one category id, starting empty with ready false.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel

data class MultiPickerChannels(
    val categoryId: String,
    val channels: List<Channel> = emptyList(),
    val ready: Boolean = false,
)

/*
 * Chooses which channel rows a picker guide shows, and filters raw now/next programme data to
 * entries that fit one playlist and the current time.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.Programme

object MultiPickerGuide {
    /** Up to twelve rows, starting three rows before the block of six holding [index]. */
    fun window(channels: List<Channel>, index: Int): List<Channel> {
        if (channels.isEmpty()) return emptyList()
        // An out-of-range index is clamped to the first or last channel.
        val anchor = index.coerceIn(0, channels.lastIndex)
        // Index 14 gives 14/6*6 = 12, minus 3 is 9, so rows 9 to 20 are returned. Index 2 gives
        // -3, which is clamped to 0.
        val start = (anchor / 6 * 6 - 3).coerceAtLeast(0)
        return channels.drop(start).take(12)
    }

    fun accept(
        raw: Map<String, NowNext>,
        channels: List<Channel>,
        playlistId: String,
        now: Long,
    ): Map<String, NowNext> = channels
        .filter { it.playlistId == playlistId }
        .associate { channel ->
            val pair = raw[channel.id]
            // Every channel of the playlist gets an entry, with null slots when raw data is
            // missing or rejected.
            channel.id to NowNext(
                now = pair?.now?.takeIf {
                    // "now" must already have started and not yet ended; "next" must start at or
                    // after now.
                    it.isValid(playlistId, channel) && it.startMs <= now && it.endMs > now
                },
                next = pair?.next?.takeIf {
                    it.isValid(playlistId, channel) && it.startMs >= now && it.endMs > now
                },
            )
        }

    private fun Programme?.isValid(playlistId: String, channel: Channel): Boolean =
        this != null && this.playlistId == playlistId &&
            (channelId == null || channelId == channel.id)
}

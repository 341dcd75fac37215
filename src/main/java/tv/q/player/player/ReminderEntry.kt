/*
 * Checks the channel a reminder intent names against what the repository holds, so only channel
 * data from the repository reaches ReminderCue.
 */
package tv.q.player.player

import tv.q.player.data.model.Channel

object ReminderEntry {
    /** The repository's channel when it is the one named and may be shown now, else null. */
    fun trustedChannel(channelId: String, channel: Channel?, current: Boolean): Channel? =
        channel?.takeIf { current && it.id == channelId }
}

/*
 * Channel and start-time pair whose data-class equality and hashing suit it as a key.
 */
package tv.q.player.player

data class ProgrammeReminderKey(
    val channelId: String,
    val startMs: Long
)

/*
 * Serializable reminder for a channel programme; url, record and endMs fields missing from decoded
 * input take their defaults.
 */
package tv.q.player.player

import kotlinx.serialization.Serializable

@Serializable
data class ProgrammeReminder(
    val id: String,
    val channelId: String,
    val channelName: String,
    val title: String,
    val startMs: Long,
    val url: String = "",
    val record: Boolean = false,
    val endMs: Long = 0L
)

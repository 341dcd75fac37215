/*
 * Serializable record of one saved recording file, holding its path, channel, source, titles,
 * start and end times and byte size, with empty or zero defaults for optional fields.
 */
package tv.q.player.player

import kotlinx.serialization.Serializable

@Serializable
data class RecordingFile(
    val id: String,
    val title: String,
    val channelId: String = "",
    val path: String,
    val startedAt: Long,
    val sizeBytes: Long = 0,
    val endedAt: Long = 0,
    val sourceId: String = "",
    val channelName: String = "",
    val programmeTitle: String = "",
)

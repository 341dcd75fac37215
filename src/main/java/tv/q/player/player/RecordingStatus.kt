package tv.q.player.player

/** Immutable live state. */
data class RecordingStatus(
    val title: String,
    val channelId: String,
    val startedAt: Long,
    val phase: RecordingPhase = RecordingPhase.Starting,
    val bytesWritten: Long = 0L,
    val sourceId: String = "",
    val channelName: String = "",
    val programmeTitle: String = "",
    val endsAt: Long = 0L,
    val reminderId: String = "",
)

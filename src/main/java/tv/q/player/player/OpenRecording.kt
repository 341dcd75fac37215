package tv.q.player.player

// A recording whose file is still being written.
data class OpenRecording(
  val id: String,
  val path: String,
  val channelId: String,
  val endsAt: Long,
  val startedAt: Long,
  val programmeTitle: String,
  val channelName: String,
  val sourceId: String,
)

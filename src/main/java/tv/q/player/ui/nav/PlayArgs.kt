package tv.q.player.ui.nav

/** Everything PlayerScreen needs to start playback. */
data class PlayArgs(
    val kind: String,
    val id: String,
    val url: String,
    val title: String,
    val logo: String? = null,
    val live: Boolean = false,
    val channelId: String? = null,
    val startMs: Long = 0L,
    val durationMin: Int = 0,
    val openGuide: Boolean = false,
    val source: String = "",
    val personalCategory: String = "",
    val personalPlaylist: String = "",
    val personalProfile: String = "",
    val seriesId: String = "",
    val entryTool: String = "",
)

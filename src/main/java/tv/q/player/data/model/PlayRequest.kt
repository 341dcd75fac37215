package tv.q.player.data.model

/**
 * Demande de lecture : origine du média (kind/id/...) en plus de l'URL.
 */
data class PlayRequest(
    val kind: MediaKind,
    val id: String,
    val title: String,
    val streamUrl: String,
    val logo: String? = null,
    val isLive: Boolean = kind == MediaKind.LIVE,
    val startPositionMs: Long = 0L,
    val timeshiftStart: String? = null,
    val timeshiftDurationMin: Int? = null,
)

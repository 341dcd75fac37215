package tv.q.player.ui.guide

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme

/**
 * Result of a guide fetch: channels, grid, and the window they were
 * queried for.
 */
data class GuideEpgSnapshot(
    val categoryId: String,
    val window: GuideGridWindow,
    val grid: Map<String, List<Programme>>,
    val channels: List<Channel>,
    val playlistId: String = channels.firstOrNull()?.playlistId ?: "",
)

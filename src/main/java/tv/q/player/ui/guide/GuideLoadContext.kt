package tv.q.player.ui.guide

/**
 * Identifies one guide load: the playlist, the category and the grid window
 * it was requested for.
 */
data class GuideLoadContext(
    val playlistId: String,
    val categoryId: String,
    val window: GuideGridWindow,
)

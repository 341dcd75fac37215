package tv.q.player.data.repo

import tv.q.player.data.model.ContinueItem

/**
 * Continue-row item plus fallback artwork candidates.
 */
data class ContinueArtworkRow(
    val item: ContinueItem,
    val fallbacks: List<String> = emptyList(),
)

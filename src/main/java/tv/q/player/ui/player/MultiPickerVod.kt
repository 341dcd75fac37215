/*
 * Holds the VOD items of one media kind and category, starting empty with ready false.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

data class MultiPickerVod(
    val kind: MediaKind,
    val categoryId: String,
    val items: List<VodItem> = emptyList(),
    val ready: Boolean = false,
)

/*
 * Gives the picker's row data by index from either the VOD list or the episode list, switching on
 * whether a series is set. Each accessor tolerates an out-of-range index.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Episode
import tv.q.player.data.model.VodItem

/** Picker rows: the VOD list, or the episodes of [series] when one is set. */
class MultiPickerRows(
    private val vod: List<VodItem>,
    private val episodes: List<Episode>,
    private val series: VodItem?,
) {
    val size: Int get() = if (series == null) vod.size else episodes.size
    /**
     * A missing row gets an id such as "empty:4", so ids stay distinct per index.
     */
    fun id(index: Int): String = (if (series == null) vod.getOrNull(index)?.id else episodes.getOrNull(index)?.id) ?: "empty:$index"
    fun title(index: Int): String = if (series == null) {
        vod.getOrNull(index)?.name
    } else {
        episodes.getOrNull(index)?.let { "E${it.episodeNum} · ${it.name}" }
    }.orEmpty()
    fun poster(index: Int): String? = if (series == null) {
        vod.getOrNull(index)?.poster
    } else {
        // An out-of-range episode index still yields the series poster.
        episodes.getOrNull(index)?.still ?: series.poster
    }
    fun subtitle(index: Int): String = if (series == null) {
        // A VOD row gives "year · genre", skipping whichever is null.
        vod.getOrNull(index)?.let { listOfNotNull(it.year, it.genre).joinToString(" · ") }
    } else {
        episodes.getOrNull(index)?.duration
    }.orEmpty()
}

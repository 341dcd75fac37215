/*
 * Chooses artwork for a continue-watching row: non-episode items pass through unchanged, while
 * episodes must match their parent series and source playlist.
 */
package tv.q.player.data.repo

import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.Episode
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.VodItem

object ContinueArtwork {
    private fun usable(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

    fun resolve(item: ContinueItem, episode: Episode?, parent: VodItem?, source: String?): ContinueArtworkRow? {
        if (item.kind != MediaKind.EPISODE) return ContinueArtworkRow(item)
        // Any id, playlist or kind mismatch returns null instead of a row.
        if (source.isNullOrBlank() || episode == null || parent == null ||
            episode.id != item.itemId || episode.playlistId != source ||
            parent.id != episode.seriesId || parent.playlistId != source ||
            parent.kind != MediaKind.SERIES
        ) return null

        // Candidates come in this order: episode still, saved artwork, series poster. Blank and
        // "null" strings are dropped and duplicates collapsed; the first becomes the artwork and
        // the rest become fallbacks.
        val ordered = listOf(episode.still, item.artwork, parent.poster).mapNotNull(::usable).distinct()
        return ContinueArtworkRow(
            item.copy(artwork = ordered.firstOrNull()),
            ordered.drop(1),
        )
    }
}

/*
 * Chooses episode artwork and description text, treating blank strings and the text "null" as
 * absent. isSeriesArtwork reports whether the chosen image is the series backdrop or poster rather
 * than the episode's own still. It compares against the same cleaned list that artwork builds,
 * passing no still.
 */
package tv.q.player.ui.vod

internal object EpisodePreview {
    fun isSeriesArtwork(
        still: String?,
        selected: String?,
        backdrop: String?,
        poster: String?,
    ): Boolean {
        // With no usable selection, the result is always false.
        val value = selected.usable() ?: return false
        return value != still.usable() &&
            value in artwork(null, backdrop, poster)
    }

    fun artwork(
        still: String?,
        backdrop: String?,
        poster: String?,
    ): List<String> = listOf(still, backdrop, poster)
        .mapNotNull { it.usable() }
        .distinct()

    fun description(plot: String?): String =
        plot.usable() ?: "Episode description unavailable"

    // Blank values and the literal text "null" count as missing.
    private fun String?.usable(): String? = this?.trim()
        ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

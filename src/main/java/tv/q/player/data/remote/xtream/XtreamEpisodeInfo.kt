/*
 * Holds optional episode text fields decoded with kotlinx.serialization and picks one description
 * from them.
 */
package tv.q.player.data.remote.xtream

import kotlinx.serialization.Serializable

/**
 * Every field is decoded with FlexText and defaults to null, so a key missing from the input
 * leaves that field null instead of failing decoding.
 */
@Serializable
data class XtreamEpisodeInfo(
    @Serializable(with = FlexText::class) val plot: String? = null,
    @Serializable(with = FlexText::class) val duration: String? = null,
    @Serializable(with = FlexText::class) val movie_image: String? = null,
    @Serializable(with = FlexText::class) val overview: String? = null,
    @Serializable(with = FlexText::class) val description: String? = null,
) {
    // First usable text among plot, overview and description; the literal "null" counts as missing.
    fun descriptionText(): String? = listOf(plot, overview, description)
        .firstOrNull { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
}

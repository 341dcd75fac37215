/*
 * Logo data for a playlist entry, with its category, group title and adult flag.
 */
package tv.q.player.data.model

data class LogoCandidate(
    val playlistId: String,
    val categoryId: String?,
    val logo: String?,
    val isAdult: Boolean,
    val groupTitle: String?,
)

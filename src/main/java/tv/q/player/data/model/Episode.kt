/*
 * Immutable record of one series episode, linked to its series, playlist and remote id, with a
 * required stream URL.
 */
package tv.q.player.data.model

data class Episode(
    val id: String,
    val seriesId: String,
    val playlistId: String,
    val remoteId: String,
    val season: Int,
    val episodeNum: Int,
    val name: String,
    val plot: String? = null,
    val still: String? = null,
    val duration: String? = null,
    val streamUrl: String,
)

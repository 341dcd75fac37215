/*
 * Describes one upcoming episode: its identity, artwork, stream URL, and season and episode
 * numbering.
 */
package tv.q.player.ui.player

data class NextUp(val id: String, val title: String, val artwork: String?, val url: String,
    val season: Int, val episodeNum: Int, val seriesId: String = "")

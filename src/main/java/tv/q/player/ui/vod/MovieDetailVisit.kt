/*
 * Pairs a movie id with its visit number, which builds a per-visit key string.
 */
package tv.q.player.ui.vod

internal data class MovieDetailVisit(
    val sequence: Long,
    val movieId: String,
) {
    val stateKey get() = "movie-visit:$sequence"
}

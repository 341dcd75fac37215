/*
 * Searches the playlist only for queries at least two characters long after trimming.
 */
package tv.q.player.ui.vod

/** Whether a query is long enough to search the playlist. */
object VodSearch {
    fun hitsPlaylist(query: String): Boolean = query.trim().length >= 2
}

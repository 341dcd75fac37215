/*
 * Tests whether a line count equals the playlist's maximum connections.
 */
package tv.q.player.ui.player

import tv.q.player.data.model.Playlist

internal class EntryCountMatcher(private val source: Playlist) {
    operator fun invoke(count: Int): Boolean = count == source.maxConnections
}

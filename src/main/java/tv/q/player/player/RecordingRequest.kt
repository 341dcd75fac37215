/*
 * Bundles the identifiers, source playlist and URL of one recording request.
 */
package tv.q.player.player

import tv.q.player.data.model.Playlist

data class RecordingRequest(
    val id: String,
    val channelId: String,
    val source: Playlist,
    val url: String = "",
)

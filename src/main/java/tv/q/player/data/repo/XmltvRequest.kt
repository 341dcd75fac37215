/*
 * Builds the guide download request, using a default user agent when the given one is null or
 * blank and tagging it with the playlist's scope when the playlist is an Xtream source.
 */
package tv.q.player.data.repo

import okhttp3.Request
import tv.q.player.player.PlaylistRouting

/** Builds the guide download request, tagged with the playlist's routing scope. */
internal object XmltvRequest {
    fun build(url: String, userAgent: String?, playlistId: String, routed: Boolean = true): Request =
        Request.Builder().url(url)
            .header("User-Agent", userAgent.orEmpty().ifBlank { "Q/1.0" })
            // PlaylistRouting knows only Xtream sources and refuses a scope it does not know, so the
            // guide of an M3U source goes out untagged.
            .apply { if (routed) tag(PlaylistRouting.Scope::class.java, PlaylistRouting.Scope(playlistId)) }
            .build()
}

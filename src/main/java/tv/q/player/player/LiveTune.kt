/*
 * Derives a stream key from a URL's last path segment and uses it to decide whether playlist
 * requests match the allowed stream or whether a path belongs to a stream.
 */
package tv.q.player.player

import java.net.URI

/** Canlı zap için akış anahtarı yardımcıları. */
object LiveTune {
    fun streamKey(url: String): String {
        val path = runCatching { URI(url).rawPath }.getOrNull().orEmpty()
        // For example, "/live/abc.m3u8" gives "abc"; a URL that cannot be parsed gives an empty
        // key.
        return path.substringAfterLast('/').substringBefore('.').substringBefore('?')
    }

    fun isPlaylist(url: String): Boolean = url.contains(".m3u8", ignoreCase = true)

    fun blocksOpen(requestUrl: String, allowedKey: String?): Boolean {
        // A null allowedKey or a non-playlist URL is never blocked.
        if (allowedKey == null || !isPlaylist(requestUrl)) return false
        // Boşken (geçiş) her playlist engellenir.
        if (allowedKey.isEmpty()) return true
        val want = streamKey(requestUrl)
        // A playlist whose key comes out blank is let through.
        return want.isNotBlank() && !want.equals(allowedKey, ignoreCase = true)
    }

    /** Yol bu yayına mı ait? Segment alt yolları için kontrol eder. */
    fun belongsTo(url: String, key: String): Boolean {
        if (key.isBlank() || url.isBlank()) return false
        val path = runCatching { URI(url).path }.getOrNull() ?: return false
        return path.split('/').any { it.substringBefore('.').equals(key, ignoreCase = true) }
    }
}

/*
 * Describes one playlist source: Xtream login fields or an M3U URL, plus optional user agent and
 * EPG URL. Only the fields for the chosen type are expected to be set; the rest stay null.
 */
package tv.q.player.data.model

/**
 * expiresAtMs uses 0 for unknown, the same rule PlaylistExpiry applies.
 */
data class Playlist(
    val id: String,
    val name: String,
    val type: PlaylistType,
    /** Xtream */
    val server: String? = null,
    val username: String? = null,
    val password: String? = null,
    /** M3U URL */
    val m3uUrl: String? = null,
    /** Optional user agent */
    val userAgent: String? = null,
    /** Optional XMLTV EPG URL */
    val epgUrl: String? = null,
    val isActive: Boolean = false,
    val lastRefreshedAt: Long = 0L,
    /** Unix ms playlist end; 0 = unknown (e.g. unlimited). */
    val expiresAtMs: Long = 0L,
    /** Maximum connections when known. */
    val maxConnections: Int = 1,
)

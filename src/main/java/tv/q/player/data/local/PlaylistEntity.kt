package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * preferredServer: a host pinned as the serving base for this provider.
 */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val id: String,
    val name: String,
    val type: String,
    val server: String?,
    val username: String?,
    val password: String?,
    val m3uUrl: String?,
    val userAgent: String?,
    val epgUrl: String?,
    val isActive: Boolean,
    val lastRefreshedAt: Long,
    val expiresAtMs: Long = 0L,
    /** Provider's concurrent-stream cap. */
    val maxConnections: Int = 1,
    /** JSON of the manually added servers. */
    val manualServersJson: String = "",
    val preferredServer: String = "",
)

/*
 * Room table row for one guide programme, with indices on the three columns that EpgDao filters
 * by.
 */
package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One guide programme of a playlist.
 */
@Entity(
    tableName = "epg_programmes",
    indices = [Index("channelTvgId"), Index("channelId"), Index("playlistId")]
)
/**
 * id alone is the primary key, so the same id under two playlists collides. startMs and endMs are
 * epoch-style millisecond bounds.
 */
data class EpgEntity(
    @PrimaryKey val id: String,
    /** Guide channel key (tvg id) */
    val channelTvgId: String,
    /** Id of the playlist channel, if known */
    val channelId: String?,
    val playlistId: String,
    val title: String,
    val description: String?,
    val startMs: Long,
    val endMs: Long,
)

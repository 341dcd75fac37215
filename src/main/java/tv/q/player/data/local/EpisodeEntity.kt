/*
 * Room table row for one series episode, indexed by seriesId and playlistId so that both can be
 * filtered cheaply.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "episodes",
    indices = [Index("seriesId"), Index("playlistId")]
)
/**
 * id is the local primary key, while remoteId keeps the source's own id separately.
 */
data class EpisodeEntity(
    @PrimaryKey val id: String,
    val seriesId: String,
    val playlistId: String,
    /** Episode id at the source. */
    val remoteId: String,
    val season: Int,
    @ColumnInfo(name = "episode") val episodeNum: Int,
    val name: String,
    val plot: String?,
    val still: String?,
    val duration: String?,
    val streamUrl: String,
)

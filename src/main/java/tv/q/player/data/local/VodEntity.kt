package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A VOD item stored for a playlist. `remoteId` is the provider's id of the item and
 *  `kind` names its content type. */
@Entity(tableName = "vod", indices = [Index("playlistId"), Index("categoryId")])
data class VodEntity(
    @PrimaryKey val id: String,
    val playlistId: String,
    /** the provider's id of the item */
    val remoteId: String,
    val name: String,
    val poster: String?,
    val backdrop: String?,
    val plot: String?,
    val year: String?,
    val rating: String?,
    val duration: String?,
    val genre: String?,
    val categoryId: String?,
    /** playback URL of the item */
    val streamUrl: String,
    val extension: String?,
    /** content type name of the item */
    val kind: String,
    /** YouTube trailer of the item, null when there is none */
    @ColumnInfo(name = "trailer") val youtubeTrailer: String? = null,
    /** the provider's running number of the item */
    @ColumnInfo(name = "number") val sortOrder: Int = 0,
    val addedAt: Long = 0L,
    val tmdbId: String? = null,
)

/** Series rows are VOD rows of kind SERIES. */
typealias SeriesEntity = VodEntity

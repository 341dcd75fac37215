/*
 * Holds one channel as an immutable value. Only the six String? fields may be null, so absent text
 * there is null, while every Int and Boolean field always carries a value.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "channels", indices = [Index("playlistId"), Index("groupId")])
data class ChannelEntity(
  @PrimaryKey val id: String,
  val playlistId: String,
  @ColumnInfo(name = "streamId") val remoteId: String,
  val name: String,
  val logo: String?,
  val groupTitle: String?,
  @ColumnInfo(name = "groupId") val categoryId: String?,
  val streamUrl: String,
  @ColumnInfo(name = "epgTvgId") val tvgId: String?,
  val catchupType: String?,
  val catchupDays: Int,
  val catchupSource: String?,
  val tvArchive: Boolean,
  val tvArchiveDuration: Int,
  val isAdult: Boolean,
  @ColumnInfo(name = "sortIndex") val number: Int,
)

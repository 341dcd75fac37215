/*
 * Holds one category row as an immutable value whose equality and copy cover all seven fields.
 */
package tv.q.player.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "channel_categories", indices = [Index("playlistId")])
data class CategoryEntity(
  @PrimaryKey val id: String,
  val playlistId: String,
  val remoteId: String,
  val name: String,
  val kind: String,
  val sortOrder: Int,
  val isAdult: Boolean = false,
)

/*
 * Holds per-category hidden and pinned flags plus a Long updatedAt, keyed by a categoryId string.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "category_prefs")
data class CategoryPrefEntity(
  @PrimaryKey @ColumnInfo(name = "id") val categoryId: String,
  val hidden: Boolean,
  val pinned: Boolean,
  val updatedAt: Long,
)

/*
 * Repeats CategoryEntity's six fields in the same order and adds an itemCount.
 */
package tv.q.player.data.local

import androidx.room.ColumnInfo

data class CategoryStat(
  @ColumnInfo(name = "categoryId") val id: String,
  /** playlistId, remoteId and sortOrder are not among the columns the top-category queries read. */
  val playlistId: String?,
  val remoteId: String?,
  val name: String,
  val kind: String,
  val sortOrder: Int?,
  val itemCount: Int,
)

/*
 * Repeats CategoryEntity's six fields in the same order and adds an itemCount.
 */
package tv.q.player.data.local

data class CategoryStat(
  val id: String,
  val playlistId: String,
  val remoteId: String,
  val name: String,
  val kind: String,
  val sortOrder: Int,
  val itemCount: Int,
)

/*
 * Holds one category row as an immutable value whose equality and copy cover all six fields.
 */
package tv.q.player.data.local

data class CategoryEntity(
  val id: String,
  val playlistId: String,
  val remoteId: String,
  val name: String,
  val kind: String,
  val sortOrder: Int,
)

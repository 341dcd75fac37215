/*
 * Holds per-category hidden and pinned flags plus a Long updatedAt, keyed by a categoryId string.
 */
package tv.q.player.data.local

data class CategoryPrefEntity(
  val categoryId: String,
  val hidden: Boolean,
  val pinned: Boolean,
  val updatedAt: Long,
)

/*
 * Generic form of the index-based key lookup: passes the index and items[i] to key.
 */
package tv.q.player.ui.player

// Resolves a list item's key by index.
internal class ProgrammeItemKey<T>(
  private val key: (Int, T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  override fun invoke(i: Int): Any = key(i, items[i])
}

/*
 * Returns null for each index after reading items, which throws when the index is out of range.
 */
package tv.q.player.ui.player

// All items share the default (null) content type.
internal class ProgrammeItemContentType<T>(
  private val items: List<T>,
) : (Int) -> Any? {
  override fun invoke(i: Int): Any? {
    items[i]
    return null
  }
}

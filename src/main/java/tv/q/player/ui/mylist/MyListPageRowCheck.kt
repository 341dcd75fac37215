/*
 * Suspending predicate over rowIds. With three rows, indices 0 to 2 give false and 3 gives true.
 */
package tv.q.player.ui.mylist

/** True when the index equals the number of rows. */
private class MyListPageRowCheck(
  private val rowIds:List<List<String>>,
) : suspend (Int) -> Boolean {
  override suspend fun invoke(rowIndex: Int): Boolean = rowIndex == rowIds.size
}

/*
 * Sorts rows by item updatedAt, newest first.
 */
package tv.q.player.data.repo

internal class UpdatedAtComparator<T> : Comparator<ContinueArtworkRow> {
    override fun compare(a: ContinueArtworkRow, b: ContinueArtworkRow): Int = b.item.updatedAt.compareTo(a.item.updatedAt)
}

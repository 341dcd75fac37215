/*
 * Pure decisions for arrange mode: where the highlight lands after a sort, when a category switch
 * happens, and when D-pad clicks pass.
 */
package tv.q.player.ui.browse

/**
 * Arrange-mode behaviour extracted from Browse. Rows carry their stored `id`,
 * so a selection can be followed by id after the list sorts under it.
 */
internal object CategoryArrange {
    /** The sort may reorder rows under a held selection: follow the moved id, not the
     * stale index. Unknown id → clamp the last-known index so it can never point
     * past the list. */
    fun highlightAfterSort(rows: List<CatRow>, selectedId: String, previousIndex: Int): Int {
        val byId = rows.indexOfFirst { it.id == selectedId }
        // With no matching id, a previous index of 7 over 5 rows clamps to 4. On an empty list the
        // upper bound is raised to 0, so the result is 0, not -1.
        return if (byId >= 0) byId else previousIndex.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
    }

    /** A category switch is legitimate only on a present, non-blank id that
     * differs from the current one. */
    fun shouldSwitchCategory(indexId: String?, currentId: String): Boolean =
        indexId != null && indexId.isNotBlank() && indexId != currentId

    /** D-pad clicks are accepted unless the menu is open; the arrange latch
     * does not affect this. */
    fun dPadAccepted(menuOpen: Boolean, arrangeLatch: Boolean): Boolean = !menuOpen
}

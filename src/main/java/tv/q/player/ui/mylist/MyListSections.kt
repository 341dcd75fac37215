/*
 * Builds row indices, per-row item counts and id lists for list sections, and arranging mode adds
 * row 1.
 */
package tv.q.player.ui.mylist

import kotlin.ranges.coerceAtLeast

object MyListSections {
    /**
     * Recordings always append row 4 last.
     */
    fun visibleRows(arranging: Boolean, includeRecordings: Boolean = false): List<Int> =
        (if (arranging) listOf(0, 1, 2, 3) else listOf(0, 2, 3))
            .plus(if (includeRecordings) listOf(4) else emptyList())

    /**
     * Each count adds fixed extras, so movies 5 gives 8; negative recordings drops that entry and
     * 0 counts as 1.
     */
    fun rowCounts(
        movies: Int,
        series: Int,
        channels: Int,
        groups: Int = 0,
        arranging: Boolean = false,
        recordings: Int = -1,
    ): List<Int> =
        (
            if (arranging) listOf(channels + 4, groups + 2, movies + 3, series + 3)
            else listOf(channels + 4, movies + 3, series + 3)
        ).let { if (recordings < 0) it else it + recordings.coerceAtLeast(1) }

    /**
     * Three fixed action ids always lead the given ids.
     */
    fun vodRowIds(ids: List<String>, series: Boolean): List<String> =
        listOf(
            if (series) "add-series" else "add-movie",
            if (series) "manage-series" else "manage-movie",
            if (series) "all-series" else "all-movies",
        ) + ids
}

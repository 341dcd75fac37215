/*
 * Pure helpers for Home queries: shaping the exclusion list for binding, and choosing when the
 * indexed slice applies.
 */
package tv.q.player.data.repo

/** Pure query decisions shared by Home sections. */
internal object HomeVodQuery {
    const val EMPTY_EXCLUSION = "\u0000"

    /**
     * Room `IN ()` is invalid SQL. Bind one NUL sentinel that cannot collide
     * with stored ids, preserving "exclude nothing" without caller-side branches.
     */
    fun bindExcluded(excluded: List<String>): List<String> =
        excluded.ifEmpty { listOf(EMPTY_EXCLUSION) }

    /**
     * The indexed slice is used only when no PIN filter is on and nothing is excluded.
     */
    fun useIndexedSlice(pinOn: Boolean, excluded: List<String>): Boolean =
        !pinOn && excluded.isEmpty()
}

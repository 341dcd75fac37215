/*
 * Keeps one saved cursor and one pending-return flag for each side, Movies or Series, chosen by
 * seriesNotMovies. Every read and write happens under one lock, so threads see consistent values.
 * markOpened sets the flag, and consumeReturn reads and clears it in one step, so one return
 * restores at most once. restoreIndex and readyToLand turn a saved cursor into a list index
 * without touching shared state.
 */
package tv.q.player.ui.vod

import tv.q.player.ui.nav.NavPane

/**
 * Saved Browse position for Movies and Series. Opening detail marks a pending
 * return, which is consumed once when coming back.
 */
object VodBrowseHold {
    data class Cursor(
        val categoryId: String,
        val categoryIndex: Int,
        val vodId: String?,
        val pane: NavPane = NavPane.Content,
        val itemIndex: Int = 0
    )

    private val lock = Any()
    private var movies: Cursor? = null
    private var series: Cursor? = null
    private var pendingMovies = false
    private var pendingSeries = false

    fun save(seriesNotMovies: Boolean, cursor: Cursor?) {
        synchronized(lock) {
            if (seriesNotMovies) series = cursor else movies = cursor
        }
    }

    fun peek(seriesNotMovies: Boolean): Cursor? = synchronized(lock) {
        if (seriesNotMovies) series else movies
    }

    /**
     * Index to land on for [vodId]: 0 without an id, null when [ids] is empty
     * or does not contain it.
     */
    fun restoreIndex(ids: List<String>, vodId: String?): Int? = when {
        // Order matters: a blank id lands on 0 even when ids is empty. For example,
        // restoreIndex(emptyList(), null) is 0, but restoreIndex(emptyList(), "7") is null.
        vodId.isNullOrBlank() -> 0
        ids.isEmpty() -> null
        else -> ids.indexOf(vodId).takeIf { it >= 0 }
    }

    /**
     * A category change resets the item position unless a restore is in progress.
     */
    fun shouldZeroItemOnCategoryChange(restoring: Boolean) = !restoring

    fun shouldLandOnSort(sortEffectArmed: Boolean) = sortEffectArmed

    fun markOpened(seriesNotMovies: Boolean) {
        synchronized(lock) {
            if (seriesNotMovies) pendingSeries = true else pendingMovies = true
        }
    }

    /**
     * Reading and clearing inside the lock stops two concurrent callers from both seeing true.
     */
    fun consumeReturn(seriesNotMovies: Boolean): Boolean = synchronized(lock) {
        if (seriesNotMovies) {
            val pending = pendingSeries
            pendingSeries = false
            pending
        } else {
            val pending = pendingMovies
            pendingMovies = false
            pending
        }
    }

    /** Restores only when returning from detail with a non-blank id. */
    fun shouldRestore(fromDetail: Boolean, vodId: String?) =
        fromDetail && vodId.orEmpty().isNotBlank()

    /**
     * Exact handoff only restores while its category remains selected; blank
     * categories count as "ALL".
     */
    fun readyToLand(
        selectedCat: String?,
        savedCat: String,
        ids: List<String>,
        vodId: String?
    ): Int? {
        // Both sides treat blank as ALL, and a null selection also counts as ALL, so a blank saved
        // category matches a null selection. A mismatch gives null, not 0.
        val saved = savedCat.ifBlank { "ALL" }
        val selected = selectedCat?.ifBlank { "ALL" } ?: "ALL"
        if (selected != saved) return null
        return restoreIndex(ids, vodId)
    }
}

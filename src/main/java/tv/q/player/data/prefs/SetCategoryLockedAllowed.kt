/*
 * Suspends on canCommit and returns its answer unchanged.
 */
package tv.q.player.data.prefs

internal suspend fun setCategoryLockedAllowed(
    canCommit: suspend () -> Boolean,
): Boolean = canCommit()

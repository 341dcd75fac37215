/*
 * Checks a write's intended profile against the active one by exact string equality; a null
 * expectation always resolves to the current profile.
 */
package tv.q.player.data.library

/**
 * Resolves the profile a write may target: [expected] (or [current] when absent),
 * and null when it no longer matches the current profile.
 */
object ProfileWriteGuard {
    fun target(expected: String?, current: String): String? = (expected ?: current)
        .takeIf { matches(it, current) }

    fun matches(expected: String, current: String): Boolean = expected == current
}

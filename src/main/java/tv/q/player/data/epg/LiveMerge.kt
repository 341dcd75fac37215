/*
 * Trusted 0 over 5 keeps the snapshot; trusted 0 over 0 replaces it; untrusted 10 over 0 keeps it.
 */
package tv.q.player.data.epg

/** Live-channel merge rule: a trusted response replaces the snapshot, except that
 *  an empty response never replaces a non-empty snapshot. Untrusted responses
 *  never replace it. */
object LiveMerge {
    fun shouldReplace(trusted: Boolean, incomingCount: Int, existingCount: Int): Boolean = when {
        !trusted -> false
        incomingCount <= 0 && existingCount > 0 -> false
        else -> incomingCount > 0 || existingCount == 0
    }
}

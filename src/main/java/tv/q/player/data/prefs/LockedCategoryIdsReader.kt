/*
 * Exposes CategoryLocks as a plain function from a preferences snapshot to locked category ids.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

internal class LockedCategoryIdsReader(
    private val locks: CategoryLocks,
) : (Preferences) -> Set<String> {
    override fun invoke(preferences: Preferences): Set<String> = locks.read(preferences)
}

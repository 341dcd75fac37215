/*
 * Takes one-value snapshots of playlist, profile, category and parental-control flows, awaiting
 * each in turn.
 */
package tv.q.player.ui.mylist

import kotlinx.coroutines.flow.first
import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

// Gathers the first emitted values from the repository and settings flows into a single list, in a fixed order.
private suspend fun MyListPage_readbackMove_policy(repository: QRepository, store: SettingsStore): List<Any?> {
    // Slot positions are fixed, so callers read results by index.
    val values = arrayOfNulls<Any>(8)
    // activePlaylist is awaited twice, so slots 0 and 2 can reflect different emissions.
    values[0] = repository.activePlaylist.first()?.id
    values[1] = store.activeProfileId.first()
    values[2] = repository.activePlaylist.first()
    values[3] = repository.hiddenCategoryIds.first()
    values[4] = store.parentalEnabled.first()
    values[5] = repository.liveCategories.first()
    values[6] = repository.movieCategories.first()
    values[7] = repository.seriesCategories.first()
    return values.toList()
}

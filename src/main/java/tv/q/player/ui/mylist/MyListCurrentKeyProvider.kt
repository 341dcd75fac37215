/*
 * Wraps myListCurrentKey in a suspend lambda so callers can re-read the current scope key whenever
 * needed.
 */
package tv.q.player.ui.mylist

import tv.q.player.data.prefs.SettingsStore
import tv.q.player.data.repo.QRepository

internal fun myListCurrentKeyProvider(
    repo: QRepository,
    settings: SettingsStore,
): suspend () -> MyListScopeKey? = {
    currentKey(repo, settings)
}

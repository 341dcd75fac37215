/*
 * For every Preferences snapshot it emits exactly one raw, undecoded value downstream: the string
 * under store.lastCatMap, or an empty string when that key is absent.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Stored last-category map; empty when unset. */
class LastCatMapFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.lastCatMap] ?: "")
    }
}

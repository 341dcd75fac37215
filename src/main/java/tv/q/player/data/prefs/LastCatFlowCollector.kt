/*
 * For every Preferences snapshot it emits exactly one value downstream: the string under
 * store.lastCat, or an empty string when that key is absent.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Last-selected category; empty when unset. */
class LastCatFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.lastCat] ?: "")
    }
}

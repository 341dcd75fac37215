/*
 * For every Preferences snapshot it emits exactly one value downstream: the string under
 * store.subsSize, or "normal" when that key is absent.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Subtitle size; "normal" when unset. */
class SubsSizeFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.subsSize] ?: "normal")
    }
}

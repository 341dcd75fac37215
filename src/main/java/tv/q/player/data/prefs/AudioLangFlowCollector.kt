/*
 * For every Preferences snapshot it emits exactly one value downstream: the string under
 * store.audioLang, or an empty string when that key is absent.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Preferred audio language; empty when unset. */
class AudioLangFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<String>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.audioLang] ?: "")
    }
}

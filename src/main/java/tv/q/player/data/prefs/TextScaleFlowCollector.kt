/*
 * For every Preferences snapshot, forwards the string under store.textScaleKey, or the default
 * when that key holds nothing.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TextScaleFlowCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * Emits once per snapshot, even when only unrelated keys changed.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.textScaleKey] ?: "normal")
    }
}

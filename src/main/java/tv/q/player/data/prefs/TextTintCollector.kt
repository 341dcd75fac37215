/*
 * Emits the string stored under store.textTintKey for every Preferences snapshot, or "light"
 * whenever that key has no value.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class TextTintCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.textTintKey] ?: "light")
    }
}

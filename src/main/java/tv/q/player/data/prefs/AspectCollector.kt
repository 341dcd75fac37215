/*
 * Emits the string stored under store.aspect for every Preferences snapshot, or "FIT" whenever
 * that key has no value.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AspectCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.aspect] ?: "FIT")
    }
}

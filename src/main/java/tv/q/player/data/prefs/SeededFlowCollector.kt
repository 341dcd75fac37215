/*
 * Maps each preferences snapshot to one Boolean for the wrapped collector. A missing or false
 * seeded value emits false.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SeededFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.seeded] == true)
    }
}

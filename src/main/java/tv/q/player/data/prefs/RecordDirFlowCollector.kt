/*
 * Forwards the value stored under store.recordDir downstream, producing one output for each
 * incoming snapshot.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecordDirFlowCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * There is no deduplication, so a change to any other key re-emits the same directory.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.recordDir] ?: "")
    }
}

/*
 * Forwards the string stored under store.overscanKey for every incoming snapshot.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OverscanFlowCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * A stored value is passed through unchecked, and only a missing key yields "fit".
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.overscanKey] ?: "fit")
    }
}

/*
 * Maps every upstream Preferences snapshot to one recording-directory string, and hands the
 * per-item key lookup to RecordDirFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps the preferences Flow to the recording-directory string
 * stored under [SettingsStore.recordDir]. Defaults to an empty string when the
 * key is absent.
 */
class RecordDirFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    /**
     * Each call starts its own collection of source with a new wrapper, so the flow stays cold.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(RecordDirFlowCollector(collector, store))
    }
}

/*
 * Maps each Preferences snapshot from source to an overscan mode string, with the key lookup done
 * inside OverscanFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps the preference Flow to an overscan mode string.
 * Defaults to "fit" when the key is absent.
 */
class OverscanFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    /**
     * Every collect opens its own collection of source through a fresh collector.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(OverscanFlowCollector(collector, store))
    }
}

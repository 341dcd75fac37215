/*
 * Maps each Preferences snapshot from source to a text-scale string by wrapping the downstream
 * collector in a TextScaleFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps the preferences Flow to a text scale string.
 * Defaults to "normal" when the preference key is absent.
 */
class TextScaleFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    /**
     * Suspends until source finishes, and each call subscribes to source separately.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(TextScaleFlowCollector(collector, store))
    }
}

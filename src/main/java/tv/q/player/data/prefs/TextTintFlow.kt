/*
 * Adapts a Preferences flow into a Flow<String>; each collect call collects the upstream anew
 * through a fresh TextTintCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TextTintFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(TextTintCollector(collector, store))
    }
}

/*
 * Adapts a Preferences flow into a Flow<Int>; each collect call collects the upstream anew through
 * a fresh GuideIdleCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GuideIdleFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(GuideIdleCollector(collector, store))
    }
}

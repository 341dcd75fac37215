/*
 * Adapts a Preferences flow into a Flow<Boolean>; every collect call collects the upstream anew
 * through a fresh VodPromptCollector, so collections share no state.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class VodPromptFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(VodPromptCollector(collector, store))
    }
}

/*
 * Turns the nullable stored flag into a plain Boolean for each snapshot.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class OnboardFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * Comparing with true maps both null and false to false.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[store.onboard] == true)
    }
}

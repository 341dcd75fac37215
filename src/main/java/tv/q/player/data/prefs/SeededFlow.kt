/*
 * Turns a preferences flow into a Boolean flow of the seeded flag. Each collect call starts a
 * fresh collection of the source, and each snapshot is mapped through SeededFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SeededFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(SeededFlowCollector(collector, store))
    }
}

/*
 * Reads two keys from each snapshot, passes both (either may be null) to
 * PlayerOverlayPreferences.clockMode, and emits its result.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ClockModeFlowCollector(
    private val collector: FlowCollector<PlayerClockMode>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    /**
     * Both lookups read the same snapshot, so the two values passed always come from one
     * consistent state.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            PlayerOverlayPreferences.clockMode(
                value[store.playerClockModeKey],
                value[store.playerClock],
            ),
        )
    }
}

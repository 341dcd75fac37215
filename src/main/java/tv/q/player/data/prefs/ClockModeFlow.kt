/*
 * Turns each Preferences snapshot into one PlayerClockMode by reading two stored values and
 * letting a shared resolver pick the mode, with the wrapping done in ClockModeFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps the preference Flow to a [PlayerClockMode], resolved by
 * [PlayerOverlayPreferences.clockMode] from the stored mode and clock values.
 */
class ClockModeFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<PlayerClockMode> {
    /**
     * Each collect runs a separate collection of source.
     */
    override suspend fun collect(collector: FlowCollector<PlayerClockMode>) {
        source.collect(ClockModeFlowCollector(collector, store))
    }
}

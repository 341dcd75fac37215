/*
 * For each Preferences snapshot, reads the possibly null value under store.vodPromptKey, converts
 * it with PlayerOverlayPreferences.vodPromptEnabled, and emits the resulting Boolean downstream.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class VodPromptCollector(
    private val collector: FlowCollector<Boolean>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(PlayerOverlayPreferences.vodPromptEnabled(value[store.vodPromptKey]))
    }
}

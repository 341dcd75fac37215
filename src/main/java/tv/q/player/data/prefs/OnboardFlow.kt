/*
 * Maps each Preferences snapshot from source to the onboarding flag by wrapping the downstream
 * collector in an OnboardFlowCollector.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow that maps the preferences Flow to the [SettingsStore.onboard] flag.
 * Emits `true` only when the flag is stored as true; an absent key yields `false`.
 */
class OnboardFlow(
    private val source: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<Boolean> {
    /**
     * Each call starts a separate upstream collection, and values come out in source order.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(OnboardFlowCollector(collector, store))
    }
}

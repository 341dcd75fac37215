/*
 * Turns each upstream Preferences snapshot into the last category string by wrapping the caller's
 * collector in LastCatFlowCollector, so upstream is collected only when this flow is.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Last-selected category; empty when unset. */
class LastCatFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(LastCatFlowCollector(collector, store))
    }
}

/*
 * Turns each upstream Preferences snapshot into the stored last-category map string by wrapping
 * the caller's collector in LastCatMapFlowCollector, so upstream is collected only when this flow
 * is.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Stored last-category map; empty when unset. */
class LastCatMapFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(LastCatMapFlowCollector(collector, store))
    }
}

/*
 * Turns each upstream Preferences snapshot into the last playlist string by wrapping the caller's
 * collector in LastPlaylistFlowCollector, so upstream is collected only when this flow is.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Last playlist; empty when unset. */
class LastPlaylistFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(LastPlaylistFlowCollector(collector, store))
    }
}

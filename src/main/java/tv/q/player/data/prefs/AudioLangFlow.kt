/*
 * Turns each upstream Preferences snapshot into the preferred audio language string by wrapping
 * the caller's collector in AudioLangFlowCollector, so upstream is collected only when this flow
 * is.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Preferred audio language; empty when unset. */
class AudioLangFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(AudioLangFlowCollector(collector, store))
    }
}

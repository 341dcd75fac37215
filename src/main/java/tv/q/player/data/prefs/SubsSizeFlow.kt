/*
 * Turns each upstream Preferences snapshot into the subtitle size string by wrapping the caller's
 * collector in SubsSizeFlowCollector, so upstream is collected only when this flow is.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Subtitle size; "normal" when unset. */
class SubsSizeFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<Preferences>,
    private val store: SettingsStore,
) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        upstream.collect(SubsSizeFlowCollector(collector, store))
    }
}

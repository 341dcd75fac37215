/*
 * Maps each Preferences snapshot to an Int read from store.guideIdle and passes it through
 * GuideIdle.clamp before emitting.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.ui.guide.GuideIdle

internal class GuideIdleCollector(
    private val collector: FlowCollector<Int>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as null, so 120 is used instead and still goes through clamp, like a
        // stored value.
        collector.emit(GuideIdle.clamp(value[store.guideIdle] ?: 120))
    }
}

/*
 * For each Preferences snapshot it emits the Int that VideoAspectPreferences.read returns, using
 * the live flag fixed when this collector was built.
 */
package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences

/** Emits the stored video resize mode for live or non-live playback. */
class VideoResizeFlowCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
    private val live: Boolean,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        downstream.emit(VideoAspectPreferences.read(prefs, live))
    }
}

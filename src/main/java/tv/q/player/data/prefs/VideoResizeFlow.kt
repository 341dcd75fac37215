package tv.q.player.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Превращает каждый снимок настроек в сохранённый режим масштаба видео для live или VOD.
 */
class VideoResizeFlow(
    private val source: Flow<Preferences>,
    private val live: Boolean,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { prefs -> collector.emit(VideoAspectPreferences.read(prefs, live)) }
    }
}

/*
 * Emits a live-to-VOD suggestion for the programme now airing: it clears any earlier suggestion,
 * waits briefly, asks the repository for a match and emits it only if it is still wanted.
 */
package tv.q.player.ui.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector
import tv.q.player.data.model.Programme
import tv.q.player.data.model.isNow

internal suspend fun PlayerViewModel.emitVodSuggestion(
    collector: FlowCollector<LiveVodSuggestion?>,
    guide: Pair<String, Programme?>?,
) {
    // Emitting null first removes a suggestion left from the previous guide entry, even when the
    // checks below bail out.
    collector.emit(null)
    val airing = guide ?: return
    val programme = airing.second ?: return
    if (!programme.isNow()) return
    // If the collecting coroutine is cancelled during this pause, delay throws and no lookup
    // happens.
    delay(600)
    val match =
        try {
            repo.liveVodSuggestion(programme.playlistId, programme.title)
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            return
        }
    val wanted =
        try {
            currentCoroutineContext().ensureActive()
            // The prompt setting and airing time are checked again because they may have changed
            // during the pause and lookup.
            vodPromptEnabled.value && match != null && programme.isNow()
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            false
        }
    if (wanted && match != null) {
        collector.emit(LiveVodSuggestion(airing.first, programme.id, match))
    }
}

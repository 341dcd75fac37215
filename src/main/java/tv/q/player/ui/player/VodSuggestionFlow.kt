/*
 * Produces the VOD suggestion: a single null when disabled, otherwise a value recomputed from the
 * live programme, the playlist and the filter state.
 */
package tv.q.player.ui.player

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.transformLatest

@kotlinx.coroutines.ExperimentalCoroutinesApi
internal fun PlayerViewModel.vodSuggestionFlow(enabled: Boolean) =
    if (!enabled) {
        kotlinx.coroutines.flow
            .flowOf(null) as kotlinx.coroutines.flow.Flow<LiveVodSuggestion?>
    } else {
        // Playlist emissions that keep the same id do not re-trigger, and transformLatest cancels
        // an unfinished vodSuggestionTransform when newer inputs arrive.
        kotlinx.coroutines.flow
            .combine(
                liveProgramme,
                tv.q.player.ui.player.PlaylistIdFlow(repo.activePlaylist).distinctUntilChanged(),
                settings.parentalEnabled,
                repo.hiddenCategoryIds,
            ) { guide, sourceId, _, _ -> matchingVodSuggestion(guide, sourceId) }
            .transformLatest { value -> emitVodSuggestion(this, value) }
    }

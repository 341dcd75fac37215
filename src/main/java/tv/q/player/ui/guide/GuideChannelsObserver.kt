/*
 * Publishes the guide's channel list for one category. It seeds heldChannels at once, then
 * collects either the personal library stream or the live channel stream. In personal mode, each
 * update records the scope's playlist as sourceId and clears grid state when the list changes or
 * is empty.
 */
package tv.q.player.ui.guide

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import tv.q.player.data.library.LibraryScope
import tv.q.player.data.model.Channel
import tv.q.player.ui.home.CategoryIntentPolicy

/**
 * Observes the selected category/scope and publishes the held
 * channel membership of the guide.
 */
internal class GuideChannelsObserver(
    private val viewModel: GuideViewModel,
) {
    /**
     * Suspends for as long as the chosen stream runs, so it returns only when that flow completes
     * or its coroutine is cancelled.
     */
    suspend fun observe(id: String) {
        // Initial paint: nothing for a dynamic category, otherwise the
        // channels held for it.
        viewModel.heldChannels.value = if (CategoryIntentPolicy.dynamicMembership(id))
            emptyList()
        else viewModel.hold.holdChannels(id, emptyList())
        return (if (viewModel.personal) {
            viewModel.repo.libraryScope
                .combine(viewModel.repo.categoryVisibility) { scope, visibility -> scope to visibility }
                .transformLatest { (scope, visibility) ->
                    // A change of playlist or profile moves the personal
                    // guide back to the favourites category.
                    val identity = scope.playlistId to scope.profileId
                    // personalIdentity is null for the first scope seen, so the reset fires only
                    // on a later change, such as the same playlist with a different profileId.
                    if (viewModel.personalIdentity != null && viewModel.personalIdentity != identity) {
                        viewModel.categoryId.value = "FAV"
                        viewModel.personalSlot.value = 1
                    }
                    viewModel.personalIdentity = identity
                    // Emitting an empty list first clears the guide while the new scope loads.
                    // transformLatest cancels the inner collect whenever the scope or visibility
                    // changes.
                    emit(scope to emptyList<Channel>())
                    // Channels are observed only once the visibility belongs to this scope's
                    // playlist; until then the empty list stays.
                    if (visibility?.playlistId == scope.playlistId) {
                        viewModel.repo.observePersonalGuideChannels(id).collect { channels ->
                            emit(scope to channels)
                        }
                    }
                }
        } else {
            // The live stream carries a null scope, so personalChannelScope becomes null.
            viewModel.repo.observeLiveChannels(id).map { channels -> (null as LibraryScope?) to channels }
        }).collect { (personalScope, channels) ->
            if (viewModel.personal) viewModel.sourceId = personalScope?.playlistId
            // A changed or empty personal list is a scope/category
            // transition: drop the loaded grid before publishing it.
            if (viewModel.personal && (channels != viewModel.heldChannels.value || channels.isEmpty())) {
                viewModel.gridLoader.invalidate()
                viewModel.prefetchJob?.cancel()
                viewModel.hold.reset()
                viewModel._grid.value = emptyMap()
                viewModel.gridWindow = null
            }
            // Only non-personal, non-dynamic categories go through the hold.
            viewModel.heldChannels.value =
                if (viewModel.personal || CategoryIntentPolicy.dynamicMembership(id))
                    channels
                else viewModel.hold.holdChannels(id, channels)
            viewModel.personalChannelScope.value = personalScope
        }
    }
}

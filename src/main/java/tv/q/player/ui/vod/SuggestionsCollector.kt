/*
 * Feeds each emitted suggestion list into shared state, replacing the previous list and then
 * marking loading finished; it never sets loading back to true.
 */
package tv.q.player.ui.vod

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

import tv.q.player.data.model.VodItem

/** Collects the suggestion flow into the suggestions state and ends the loading state. */
internal class SuggestionsCollector(
    private val suggestions: MutableState<List<VodItem>>,
    private val suggestionsLoading: MutableState<Boolean>,
) : FlowCollector<List<VodItem>> {

    override suspend fun emit(value: List<VodItem>) {
        suggestions.value = value
        // Set after the list, so loading ends only once the new results are in place.
        suggestionsLoading.value = false
    }
}

/*
 * Renders one suggestion poster in a lazy row, reading the item by index and its watch record from
 * watchById. The highlight comes from navState, and the watch map supplies the colour stripe and
 * the progress fraction. A click writes the new pane and index into navState before opening the
 * suggestion.
 */
package tv.q.player.ui.vod

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.VodItem
import tv.q.player.ui.home.NavPoster
import tv.q.player.ui.player.VodWatch

private class MovieDetailLayoutItemsIndexedItem(
    private val items: List<VodItem>,
    private val watchById: Map<String, ContinueItem>,
    private val navState: MutableState<MovieDetailState>,
    private val onOpenSuggestion: (String) -> Unit,
    private val posterWidth: Dp,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val name = item.name;
        val year = item.year;
        val poster = item.poster;
        // A poster is highlighted only while the suggestions pane is active and this index is the
        // selected one. A kept index in the actions pane therefore draws nothing.
        val selected =
            navState.value.pane == MovieDetailPane.Suggestions && navState.value.suggestionIndex == i;
        val stripeColor = VodWatch.of(watchById[item.id]);
        // A missing watch record gives zero progress.
        val progressFraction =
            watchById[item.id]?.fraction ?: 0.0f;
        // Because navState is updated first, the selection already points at this item when
        // onOpenSuggestion runs.
        val onClick: () -> Unit = {
            val current = navState.value;
            navState.value = current.copy(
                pane = MovieDetailPane.Suggestions,
                suggestionIndex = i
            );
            onOpenSuggestion(item.id)
        };
        NavPoster(
            name,
            year,
            poster,
            onClick,
            selected,
            posterWidth,
            stripeColor,
            progressFraction
        );
    }
}

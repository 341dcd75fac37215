/*
 * Draws a "See more" poster in the slot just past a movies rail's last item. Clicking it selects
 * that slot, then runs onSeeMoreMovies; it shows focus while the row is active and itemIndex
 * equals the movie count.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class RailSeeMoreItem(
    private val rowActive: Boolean,
    private val itemIndex: Int,
    private val rail: HomeRail,
    private val onSelectItem: (Int) -> Unit,
    private val onSeeMoreMovies: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        NavPoster(
            title = "See more",
            meta = "All categories",
            url = null,
            onClick =
                remember(onSelectItem, rail, onSeeMoreMovies) {
                    {
                        // A rail with 12 movies selects slot 12; a rail that isn't HomeRail.Movies
                        // makes this cast throw.
                        onSelectItem((rail as HomeRail.Movies).items.size)
                        onSeeMoreMovies()
                    }
                },
            focused = rowActive && itemIndex == (rail as HomeRail.Movies).items.size,
            width = 96.dp,
            section = SeeMoreSection.Movies,
        )
    }
}

/*
 * Draws the trailing "See more" poster after a series rail's items. A click selects its slot and
 * then opens more series.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class SeeMoreSeriesItem(private val rowActive: Boolean, private val itemIndex: Int, private val rail: HomeRail, private val onSelectItem: (Int) -> Unit, private val onSeeMoreSeries: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val section = SeeMoreSection.Series
        val width = 96.dp
        // The slot sits one past the last item, so with 12 series it is active at itemIndex 12.
        val active = rowActive && itemIndex == (rail as HomeRail.Series).items.size
        val onClick: () -> Unit = {
            (rail as HomeRail.Series).items.size.let { index ->
                onSelectItem(index)
                onSeeMoreSeries()
            }
        }
        NavPoster("See more", "All categories", null, onClick, active, width, section = section)
    }
}

/*
 * Captures a card's display values and layout sizes as a composable block. When Compose invokes
 * it, every value is passed on, with the composer and change mask, to homeScreenLambda20.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.Composer
import tv.q.player.ui.player.WatchMark

class HomeScreenLambda20(
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val onClick: () -> Unit,
    val focused: Boolean,
    val progress: Float,
    val mark: WatchMark,
    val rating: Float,
    val section: SeeMoreSection?,
    val showBadge: Boolean,
    val items: List<HomeVodHit>,
    val width: Int,
    val height: Int,
    val padding: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int): Unit {
        // Progress and rating are both Float, and width, height and padding are all Int, so the
        // order must match exactly.
        homeScreenLambda20(title, subtitle, imageUrl, onClick, focused, progress, mark, rating, section, showBadge, items, width, height, padding, composer, changed)
    }
}

/*
 * Wraps one tile's text, flags, score and grid sizing as a composable block. It forwards each
 * captured value, plus the composer and change mask, to homeScreenLambda24.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.Composer

class HomeScreenLambda24(
    val title: String,
    val subtitle: String,
    val imageUrl: String,
    val onClick: () -> Unit,
    val selected: Boolean,
    val score: Float?,
    val isNew: Boolean,
    val isLive: Boolean,
    val isWatched: Boolean,
    val fraction: Float,
    val hasNext: Boolean,
    val label: String,
    val enabled: Boolean,
    val columns: Int,
    val spacing: Int,
    val count: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int): Unit {
        // Many neighbouring parameters share Boolean or Int types, so any reordering silently
        // swaps flags or sizes.
        homeScreenLambda24(title, subtitle, imageUrl, onClick, selected, score, isNew, isLive, isWatched, fraction, hasNext, label, enabled, columns, spacing, count, composer, changed)
    }
}

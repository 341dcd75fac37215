/*
 * Carries the same rail data and callbacks as a composable block, plus width, height and padding.
 * Compose's invocation hands them, with the composer and change mask, to homeScreenLambda30.
 */
package tv.q.player.ui.home

import androidx.compose.runtime.Composer
import tv.q.player.ui.nav.PlayArgs

class HomeScreenLambda30(
    val rail: HomeRail,
    val counts: Map<HomeRail,Int>,
    val titles: Map<HomeRail,String>,
    val onSelect: Function1<Int,Unit>,
    val expanded: Boolean,
    val index: Int,
    val onPlay: Function1<PlayArgs,Unit>,
    val onInfo: Function1<HomeFavouriteTarget,Unit>,
    val onFavourite: Function1<HomeFavouriteTarget,Unit>,
    val onRemove: Function1<HomeFavouriteTarget,Unit>,
    val onMore: Function0<Unit>,
    val onRefresh: Function0<Unit>,
    val onBack: Function0<Unit>,
    val onHome: Function0<Unit>,
    val width: Int,
    val height: Int,
    val padding: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int): Unit {
        // This order differs from HomeScreenLambda29's: titles comes third and onSelect precedes
        // expanded. When editing, check homeScreenLambda30's own parameter list rather than
        // copying the other builder.
        homeScreenLambda30(
        this.rail,
        this.counts,
        this.titles,
        this.onSelect,
        this.expanded,
        this.index,
        this.onPlay,
        this.onInfo,
        this.onFavourite,
        this.onRemove,
        this.onMore,
        this.onRefresh,
        this.onBack,
        this.onHome,
        this.width,
        this.height,
        this.padding,
        composer,
        changed
    )
    }
}

/*
 * Holds one home rail, its count and title maps, and its navigation and favourite callbacks as a
 * content builder for a lazy list. When the list calls it, homeScreenLambda29 receives every
 * captured value with the LazyListScope last.
 */
package tv.q.player.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import tv.q.player.ui.nav.PlayArgs

/**
 * onInfo, onFavourite and onRemove all take a HomeFavouriteTarget, and onMore, onRefresh, onBack
 * and onHome take nothing, so swapping any two would still compile.
 */
class HomeScreenLambda29(
    val rail: HomeRail,
    val counts: Map<HomeRail,Int>,
    val expanded: Boolean,
    val index: Int,
    val onSelect: Function1<Int,Unit>,
    val onPlay: Function1<PlayArgs,Unit>,
    val onMore: Function0<Unit>,
    val onInfo: Function1<HomeFavouriteTarget,Unit>,
    val onRefresh: Function0<Unit>,
    val titles: Map<HomeRail,String>,
    val onFavourite: Function1<HomeFavouriteTarget,Unit>,
    val onRemove: Function1<HomeFavouriteTarget,Unit>,
    val onBack: Function0<Unit>,
    val onHome: Function0<Unit>
) : Function1<LazyListScope,Unit> {

    override fun invoke(scope: LazyListScope): Unit {
        // Passes the captured values in declaration order, followed by the scope supplied by the
        // lazy list.
        return homeScreenLambda29(
            this.rail,
            this.counts,
            this.expanded,
            this.index,
            this.onSelect,
            this.onPlay,
            this.onMore,
            this.onInfo,
            this.onRefresh,
            this.titles,
            this.onFavourite,
            this.onRemove,
            this.onBack,
            this.onHome,
            scope
        )
    }
}

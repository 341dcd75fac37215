/*
 * Turns a Home screen row into a typed rail whose size is the number of cards it will show. A
 * sealed class lets callers handle every rail kind in one exhaustive when. Each variant holds its
 * own typed item list. Continue and LiveNow pass their count to HomeLiveHistory.railSize, Movies
 * and Series add one trailing card, and the favourites rails count exactly their items.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem

/**
 * One Home rail: its title, how many cards it holds, and whether it is a favourites rail.
 */
internal sealed class HomeRail {
    abstract val title: String
    abstract val size: Int
    /**
     * Defaults to false; only the three favourites variants override it to true.
     */
    open val favourite: Boolean get() = false

    data class Continue(val items: List<ContinueItem>) : HomeRail() {
        override val title = "Continue watching"
        /**
         * A getter, so size is recomputed from items on every read rather than stored.
         */
        override val size: Int get() = HomeLiveHistory.railSize(items.size)
    }

    data class LiveNow(val items: List<Pair<Channel, NowNext>>) : HomeRail() {
        override val title = "Live now"
        override val size: Int get() = HomeLiveHistory.railSize(items.size)
    }

    data class Movies(val items: List<VodItem>, override val title: String) : HomeRail() {
        override val size: Int get() = items.size + 1 // +1 = the trailing "See all" card
    }

    data class Series(val items: List<VodItem>, override val title: String) : HomeRail() {
        /**
         * Same trailing card as Movies, so 10 items give a size of 11.
         */
        override val size: Int get() = items.size + 1
    }

    /** The heart rooms, each holding its own kind — TV with TV, movies with movies. */
    data class Favourites(val items: List<Channel>) : HomeRail() {
        override val title = "Favourite TV"
        /**
         * No extra card here, so an empty favourites list gives a size of 0.
         */
        override val size: Int get() = items.size
        override val favourite = true
    }

    data class FavouriteMovies(val items: List<VodItem>) : HomeRail() {
        override val title = "Favourite movies"
        override val size: Int get() = items.size
        override val favourite = true
    }

    data class FavouriteSeries(val items: List<VodItem>) : HomeRail() {
        override val title = "Favourite series"
        override val size: Int get() = items.size
        override val favourite = true
    }
}

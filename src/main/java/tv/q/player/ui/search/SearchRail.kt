/*
 * Models the search page's rails as a closed set of result lists, each with a fixed heading and an
 * item count, so a when over SearchRail must cover every kind.
 */
package tv.q.player.ui.search

import tv.q.player.data.model.Channel
import tv.q.player.data.model.Programme
import tv.q.player.data.model.VodItem

/**
 * One rail of search results on the page.
 */
sealed class SearchRail {
    /**
     * Each subclass fixes this heading as a constant.
     */
    abstract val title: String
    /**
     * Computed from items on every read, so it always matches the list; an empty list gives 0.
     */
    abstract val size: Int

    data class Channels(val items: List<Channel>) : SearchRail() {
        override val title = "Channels"
        override val size: Int get() = items.size
    }

    data class Programmes(val items: List<Programme>) : SearchRail() {
        override val title = "Programmes"
        override val size: Int get() = items.size
    }

    data class Movies(val items: List<VodItem>) : SearchRail() {
        override val title = "Movies"
        override val size: Int get() = items.size
    }

    /**
     * Holds the same item type as Movies; only the class and the title tell them apart.
     */
    data class Series(val items: List<VodItem>) : SearchRail() {
        override val title = "Series"
        override val size: Int get() = items.size
    }

    /** Recent search queries. */
    data class History(val items: List<String>) : SearchRail() {
        override val title = "Recent searches"
        override val size: Int get() = items.size
    }
}

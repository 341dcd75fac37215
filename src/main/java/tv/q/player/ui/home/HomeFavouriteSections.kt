/*
 * Decides what the Home screen shows and in what order: favourite sections, slots, leading live
 * ids, channels needing guide data and a favourite subtitle.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.data.model.NowNext

/** Home favourite sections, slot order and rail contents. */
internal object HomeFavouriteSections {
    const val CompactFavourite = true

    /**
     * Sections keep a fixed Tv, Movies, Series order, and a zero count hides one; for example,
     * counts 3, 0, 1 give Tv and Series.
     */
    fun visibleOrder(
        tvCount: Int,
        movieCount: Int,
        seriesCount: Int,
    ): List<FavouriteSection> = buildList {
        if (tvCount > 0) add(FavouriteSection.Tv)
        if (movieCount > 0) add(FavouriteSection.Movies)
        if (seriesCount > 0) add(FavouriteSection.Series)
    }

    fun homeSlots(
        hasContinue: Boolean,
        hasLive: Boolean,
        tvCount: Int,
        movieCount: Int,
        seriesCount: Int,
        hasMovies: Boolean,
        hasSeries: Boolean,
    ): List<HomeSlot> = buildList {
        // Live now always precedes Continue, then Movies and Series.
        if (hasLive) add(HomeSlot.LiveNow)
        if (hasContinue) add(HomeSlot.Continue)
        if (hasMovies) add(HomeSlot.Movies)
        if (hasSeries) add(HomeSlot.Series)
    }

    fun watchingId(sessionId: String?, lastPlayedId: String?): String? =
        sessionId?.takeIf(String::isNotBlank) ?: lastPlayedId?.takeIf(String::isNotBlank)

    /**
     * The playing id comes first, then the recent ids with duplicates dropped; for example,
     * playing b with recent a, b, a gives b, a.
     */
    fun liveIds(recentIds: List<String>, favouriteIds: Set<String>, playingId: String?): List<String> = buildList {
        playingId?.takeIf(String::isNotBlank)?.let(::add)
        recentIds.forEach { id -> if (id !in this) add(id) }
    }

    /**
     * distinctBy keeps the first occurrence, so the hero beats live and live beats favourites.
     */
    fun epgChannels(hero: Channel?, live: List<Channel>, favourites: List<Channel>): List<Channel> =
        (listOfNotNull(hero) + live + favourites).distinctBy { it.id }

    /**
     * Falls back from the programme title to the channel's group title, then to fixed text.
     */
    fun favouriteSubtitle(channel: Channel, nowNext: NowNext): String =
        nowNext.now?.title?.takeIf { it.isNotBlank() }
            ?: channel.groupTitle?.takeIf { it.isNotBlank() }
            ?: "On now"
}

/*
 * Builds the focal plaque card for each Home tile kind: VOD items, resume items, live channels and
 * the hero, plus fixed cards for the clear and browse actions. It also merges now/next guide maps
 * so that a refresh which returns nothing does not blank out programme data already known.
 * mergeNowMap applies keepNowNext to each channel id, and ofHero simply forwards to ofLive. The
 * functions hold no state, so they can be called in any order.
 */
package tv.q.player.ui.home

import tv.q.player.data.model.Channel
import tv.q.player.data.model.ContinueItem
import tv.q.player.data.model.MediaKind
import tv.q.player.data.model.NowNext
import tv.q.player.data.model.VodItem

/**
 * Builds the focal plaque card for each kind of Home tile, and merges now/next data.
 */
object HomeScan {
    /**
     * Any kind other than SERIES gets the MOVIE kicker, including kinds with no kicker of their
     * own.
     */
    fun ofVod(item: VodItem): HomeScanCard {
        val kicker = if (item.kind == MediaKind.SERIES) "SERIES" else "MOVIE"
        // Metadata that actually exists only — blank fields are left out.
        val meta = listOfNotNull(
            item.year?.takeIf(String::isNotBlank),
            item.genre?.takeIf(String::isNotBlank),
            item.rating?.takeIf(String::isNotBlank)?.let { "$it★" },
        ).joinToString("  ·  ")
        // The subtitle is empty when year, genre and rating are all missing; year "2019" with
        // rating "7.5" gives "2019  ·  7.5★". Artwork prefers the poster, falls back to the
        // backdrop, and is null if both are missing.
        return HomeScanCard(
            kicker = kicker,
            title = item.name,
            subtitle = meta,
            detail = item.plot?.takeIf(String::isNotBlank),
            artwork = item.poster ?: item.backdrop,
        )
    }

    fun ofContinue(item: ContinueItem): HomeScanCard {
        // Any kind other than MOVIE or SERIES is labelled CONTINUE.
        val kicker = when (item.kind) {
            MediaKind.MOVIE -> "MOVIE"
            MediaKind.SERIES -> "SERIES"
            else -> "CONTINUE"
        }
        // Don't claim a percentage for an item whose length was never learned.
        val pct = (item.fraction * 100).toInt().coerceIn(0, 100)
        // pct is truncated and clamped, so a fraction of 0.456 shows 45% and 1.3 shows 100%. A
        // durationMs of zero or less drops the percentage entirely.
        val subtitle = if (item.durationMs > 0) "Continue  $pct%" else "Continue watching"
        return HomeScanCard(kicker, item.title, subtitle, detail = null, artwork = item.artwork)
    }

    /**
     * Fixed card whose text scopes the clear action to watched channels on Live now.
     */
    fun clearHistory(): HomeScanCard = HomeScanCard(
        kicker = "LIVE NOW",
        title = "Clear history",
        subtitle = "Watched channels only — favourites stay",
        detail = "Continue watching is not touched",
        artwork = null,
    )

    fun clearContinue(): HomeScanCard = HomeScanCard(
        kicker = "CONTINUE",
        title = "Clear history",
        subtitle = "Resume list only — favourites stay",
        detail = "Live now is not touched",
        artwork = null,
    )

    /**
     * The label follows "All", so "movies" gives "All movies".
     */
    fun seeAll(label: String): HomeScanCard =
        HomeScanCard(kicker = "BROWSE", title = "All $label", subtitle = "Open the full list", detail = null, artwork = null)

    /** Merges a fresh now/next map into the old one; an empty refresh keeps the previous data. */
    fun mergeNowMap(previous: Map<String, NowNext>, incoming: Map<String, NowNext>): Map<String, NowNext> {
        // When only the incoming map is empty, the old map is returned whole. When both are empty,
        // the result is the empty incoming map.
        if (incoming.isEmpty() && previous.isNotEmpty()) return previous
        // Keeps every id from either map, so a refresh never drops a channel. An id missing from
        // incoming is treated as an empty NowNext, which lets keepNowNext hold on to the old
        // entry.
        return (previous.keys + incoming.keys).associateWith { id ->
            val old = previous[id] ?: NowNext(null, null)
            val next = incoming[id] ?: NowNext(null, null)
            keepNowNext(old, next)
        }
    }

    fun keepNowNext(previous: NowNext, incoming: NowNext): NowNext {
        // Incoming wins if it has either now or next. A previous value of (A, B) with an incoming
        // value of (null, C) gives (null, C).
        val incomingEmpty = incoming.now == null && incoming.next == null
        val previousHasData = previous.now != null || previous.next != null
        return if (incomingEmpty && previousHasData) previous else incoming
    }

    fun ofHero(hero: HeroState): HomeScanCard = ofLive(hero.channel, hero.nowNext)

    fun ofLive(channel: Channel?, nowNext: NowNext): HomeScanCard {
        // Falls back to "Q" when the channel is null or its name is blank.
        val channelName = channel?.name?.takeIf(String::isNotBlank) ?: "Q"
        val nowTitle = nowNext.now?.title?.takeIf(String::isNotBlank)
        // A programme title, when present, becomes the title and the channel name moves to the
        // subtitle. Otherwise the channel name is the title and the group title is the subtitle,
        // or empty if there is no group title.
        val title = nowTitle ?: channelName
        val subtitle = if (nowTitle != null) channelName
            else channel?.groupTitle?.takeIf(String::isNotBlank).orEmpty()
        return HomeScanCard(
            kicker = "NOW",
            title = title,
            subtitle = subtitle,
            detail = nowNext.next?.title?.takeIf(String::isNotBlank)?.let { "Next  $it" },
            artwork = channel?.logo,
            synopsis = nowNext.now?.description?.takeIf(String::isNotBlank),
            programme = nowNext.now,
        )
    }
}
